/*
 * Resolves where the app keeps its data on disk and exposes fixed subfolders under that base,
 * along with shared constants for clipboard data, protocol keys, import results and action list
 * kinds. getBaseDataDir computes the base once, from a preference override or the platform
 * default, and caches it in a static field that every path getter reads through it.
 * createDefaultIconPacks unpacks bundled zip resources into the icon pack folder. Small helpers
 * cut a code out of a raw message, build random ids and ask preferences whether a device may
 * connect.
 */
package app.core.api;

import app.core.alert.TpPopup;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.input.DataFormat;

import javax.swing.filechooser.FileSystemView;

public class Api {

	/**
	 * JavaFX lets a DataFormat id be created only once, so this format for serialized Java objects
	 * is kept as one shared constant.
	 */
	public static final DataFormat SERIALIZED_MIME_TYPE = new DataFormat("application/x-java-serialized-object");
	/**
	 * Cache for the resolved base folder; null or empty means it has not been resolved yet.
	 * Because the field is public and settable, assigning it directly skips the lookup.
	 */
	public static String touchPortalBaseDir;

	/**
	 * Gets the main data folder.
	 * <p>
	 * Windows: Documents\TouchPortal\...<br>
	 * Linux: ~/.config/TouchPortal<br>
	 * Macos: Documents\TouchPortal\...<br>
	 *
	 * @return base data dir
	 */
	public static final String getBaseDataDir() {

		// Resolved only once; later calls return the cached value even if the override preference
		// changes.
		if (touchPortalBaseDir == null || touchPortalBaseDir.isEmpty()) {

			String overrideFolder = Pref.get().getCustom("overrideDataFolder", "");
			// A blank override is ignored. A non-blank one is used if it exists or can be created
			// with mkdirs; otherwise the error is printed and the default lookup runs.
			if (!overrideFolder.isBlank()) {
				File overrideDir = new File(overrideFolder);
				if (overrideDir.exists()) {
					touchPortalBaseDir = overrideDir.getAbsolutePath();
					return touchPortalBaseDir;
				} else {
					overrideDir.mkdirs();
					if (overrideDir.exists()) {
						touchPortalBaseDir = overrideDir.getAbsolutePath();
						return touchPortalBaseDir;
					} else {
						System.err.println("Override - Could not create path. Overridden data folder failed, continuing using default locations.");
					}
				}
			}

			// Start normal path finding

			String dir = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
			if (OSUtils.isLinuxOs()) {
				dir = dir + File.separator + ".config" + File.separator + "TouchPortal";
			} else {
				// The substring "ocument" matches both "Documents" and "documents". If it is
				// absent, a Documents level is added, so "C:\Users\a" becomes
				// "C:\Users\a\Documents" plus the app folder.
				if (dir.contains("ocument"))
					dir = dir + File.separator + "TouchPortal";
				else
					dir = dir + File.separator + "Documents" + File.separator + "TouchPortal";
			}

			File baseDir = new File(dir);

			// Only on systems other than macOS and Linux does a missing Documents-based folder
			// fall back to the APPDATA environment folder. On macOS and Linux the computed path is
			// cached even if it does not exist yet.
			if (!baseDir.exists() && !OSUtils.isMacOs() && !OSUtils.isLinuxOs()) {
				String appdata = System.getenv("APPDATA");
				touchPortalBaseDir = appdata + File.separator + "TouchPortal";
			} else {
				touchPortalBaseDir = baseDir.getAbsolutePath();
			}
		}
		return touchPortalBaseDir;
	}

	public final static String getExportDir() {
		return getBaseDataDir() + File.separator + "export";
	}

	public final static String getCacheFolder() {
		return getBaseDataDir() + File.separator + "cache";
	}

	public final static String getCachePlugAndPlayIconsFolder() {
		return getBaseDataDir() + File.separator + "cache" + File.separator + "PnP";
	}

	/**
	 * Gets backup folder.
	 * <p>
	 * Windows: Documents\Touch Portal Backups\...<br>
	 * Macos: Documents/Touch Portal Backups/...
	 *
	 * @return base backup dir
	 */
	public final static String getBackupFolder() {

		// A non-blank backups path from preferences wins and is returned as stored, without being
		// created. Only the default location is created here.
		String folder = Pref.get().getBackupsPath();
		if (folder != null && !folder.isBlank())
			return folder;

		String dir = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
		if (dir.contains("ocument"))
			dir = dir + File.separator + "Touch Portal Backups";
		else
			dir = dir + File.separator + "Documents" + File.separator + "Touch Portal Backups";

		File baseDir = new File(dir);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		return baseDir.getAbsolutePath();
	}

	public final static String getPagesDir() {
		return getBaseDataDir() + File.separator + "pages";
	}

	public final static String getIconsDir() {
		return getBaseDataDir() + File.separator + "icons";
	}

	public final static String getIconPacksDir() {
		return getBaseDataDir() + File.separator + "iconpacks";
	}

	public final static String getExportedButtonsDir() {
		return getBaseDataDir() + File.separator + "buttons";
	}

	public final static String getPluginsDir() {
		return getBaseDataDir() + File.separator + "plugins";
	}

	public final static String getMiscFilesDir() {
		return getBaseDataDir() + File.separator + "misc";
	}

	public final static String getExecutablesDir() {
		// Unlike the other getters, this one creates the folder on every call and returns an
		// absolute path.
		final File file = new File(getBaseDataDir() + File.separator + "exec");
		file.mkdirs();
		return file.getAbsolutePath();
	}

	public final static String getBaseDir() {
		return getBaseDataDir();
	}

	public static boolean checkIfConnectionNotAllowedByCode(String deviceName, String code) {
		// Returns true when preferences do not allow this device name and code pair, so callers
		// reject on true.
		return !Pref.get().isCommunicationAllowedBy(deviceName, code);
	}

	public static String getConnectingAppIdCode(String rawMsg) {
		// Takes the three characters at indexes 6 to 8. The message must be at least 9 characters
		// long, or substring throws.
		return rawMsg.substring(6, 9);
	}

	/**
	 * Builds ids shaped "u", three digits, three lowercase letters, three digits, three letters,
	 * for example "u482kqz107abm". Each number runs from 100 to 998, because nextInt(899) yields 0
	 * to 898.
	 */
	public static String getUniqueId() {
		Random rnd = new Random();
		String id = "u";
		id += (rnd.nextInt(899) + 100);
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		id += rnd.nextInt(899) + 100;
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		id += (char) (rnd.nextInt(26) + 'a');
		return id;
	}

	public static final String BASE_TEMPLATE_PATH = File.separator + "(main).tml";
	public static final String BASE_TEMPLATE_NAME = "(main)";
	public static final int CODE_LENGTH = 9;
	public static final String EXPORT_EXTENTION = ".tpz";
	public static final String EXTENSION_PAGES = ".tml";

	public static final int IMPORT_STATE_SUCCESS = 0;
	public static final int IMPORT_STATE_FAILED = 1;
	public static final int IMPORT_STATE_FILES_EXIST = 2;
	public static final int IMPORT_STATE_SUCCESS_BUT_RENAMED = 99;

	public static void createDefaultIconPacks() {
		createIconPack("/resources/tpe_classics.tpi", "Touch Portal Essentials Classics");
		createIconPack("/resources/tpe_photoedit.tpi", "Touch Portal Essentials Photo Editing");
		createIconPack("/resources/iconpacks/tpe_videoedit.tpi", "Touch Portal Essentials Video Editing");
		createIconPack("/resources/iconpacks/tpe_gaming.tpi", "Touch Portal Essentials Gaming");
		createIconPack("/resources/iconpacks/tpe_homeautomation.tpi", "Touch Portal Essentials Home Automation");
		createIconPack("/resources/iconpacks/tpe_streaming.tpi", "Touch Portal Essentials Streaming");
	}

	/**
	 * Opens the pack as a classpath resource and falls back to the resource URL as a plain file.
	 * If neither is found, the pack is skipped without any message.
	 */
	private static void createIconPack(String filepath, String folderName) {
		InputStream input = MainStage.class.getResourceAsStream(filepath);
		if (input == null) {
			URL resource = MainStage.class.getResource(filepath);
			if (resource == null)
				// iconpack not found.
				return;
			File iconpackfile = new File(resource.getFile());
			if (iconpackfile == null || iconpackfile.exists() == false)
				// iconpack not found.
				return;
			try {
				input = new FileInputStream(iconpackfile);
			} catch (FileNotFoundException e) {
			}
		}

		if (input != null) {
			File outputfolder = new File(getIconPacksDir() + File.separator + folderName);
			outputfolder.mkdirs();
			// Extraction runs only when the target folder holds fewer than 4 entries, so a pack
			// that is already unpacked is not rewritten on later calls. Each zip entry is written
			// under the folder by its entry name, copied 1024 bytes at a time.
			if (outputfolder.isDirectory() && outputfolder.list().length < 4) {

				byte[] buffer = new byte[1024];
				try {
					ZipInputStream zis = new ZipInputStream(input);
					ZipEntry ze = zis.getNextEntry();
					while (ze != null) {
						String fileName = ze.getName();
						File newFile = new File(outputfolder + File.separator + fileName);
						try (FileOutputStream fos = new FileOutputStream(newFile)) {
							int len;
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
						}
						zis.closeEntry();
						ze = zis.getNextEntry();
					}
					zis.closeEntry();
					zis.close();
					input.close();
				} catch (IOException e) {
					// An IO error stops this pack only, shows a popup with the message and prints
					// the stack trace. The caller still goes on to the remaining packs.
					TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix") + e.getMessage());
					e.printStackTrace();
				}
				buffer = new byte[0];
			}
		}
		// Closes the input on every path, including when extraction was skipped; errors while
		// closing are ignored.
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
		}
	}

	public static final String COMMUNICATION_RESULT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS";
	public static final String COMMUNICATION_RESULT_ROWS = "KEY_PAGE_LAYOUT_ROWS";
	public static final String COMMUNICATION_RESULT_PAGE = "COMMUNICATION_RESULT_PAGE";
	public static final String COMMUNICATION_RESULT_CODE = "COMMUNICATION_RESULT_CODE";
	public static final String COMMUNICATION_RESULT_IMAGE = "COMMUNICATION_RESULT_IMAGE";
	public static final String COMMUNICATION_RESULT_IMAGE_NAME = "COMMUNICATION_RESULT_IMAGE_NAME";
	public static final String COMMUNICATION_RESULT_EXRA_STRING = "COMMUNICATION_RESULT_EXRA_STRING";
	public static final String COMMUNICATION_RESULT_MINIMUM_REQUIRED_VERSION_ANDROID = "MIN_A";
	public static final String COMMUNICATION_RESULT_MINIMUM_REQUIRED_VERSION_IOS = "MIN_I";
	public static final String COMMUNICATION_RESULT_DESKTOP_VERSION_CODE = "TPDV";
	public static final String COMMUNICATION_RESULT_NEED_PING = "NEED_PING";
	public static final String COMMUNICATION_RESULT_UPDATE_BUTTON = "UPDATE_BUTTON";
	public static final String API_REQUEST_PAGE = "getCurrentPage";
	public static final String API_DOWNLOAD_IMAGE = "downloadImage";
	/**
	 * Codes for the three action list kinds: on press, on event and on hold.
	 */
	public static final int ACTION_LIST_TYPE_ON_PRESS = 1;
	public static final int ACTION_LIST_TYPE_ON_EVENT = 2;
	public static final int ACTION_LIST_TYPE_ON_HOLD = 3;
	public static final int USERDATA_DYNAMIC_VAR_TAG = 301;

	public static String getNormalIconPath(String filename) {
		return getIconsDir() + File.separator + filename;
	}

	public static String getAlteredIconPath(String filename) {
		// Altered icons sit beside the normal one with an "ia_" prefix, so "play.png" becomes
		// "ia_play.png".
		return getIconsDir() + File.separator + "ia_" + filename;
	}

	public static File getPremadeButtonsFile(String fileName) {
		return new File(getPremadeControlsFilesDir() + File.separator + fileName);
	}

	public static String getPremadeControlsFilesDir() {
		return getBaseDataDir() + File.separator + "pmc";
	}

	/**
	 * Per-plugin folder inside the misc folder, named by the plugin id as given.
	 */
	public static String getInternalPluginDirFor(String pluginId) {
		return getMiscFilesDir() + File.separator + pluginId;
	}
}
