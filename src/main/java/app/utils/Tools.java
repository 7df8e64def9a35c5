/*
 * Groups static helpers that other code calls directly. The only shared state is two constants.
 * The helpers cover opening URLs and system startup entries, handing off to an instance already
 * listening on a local socket, choosing the network interface to serve on, unzipping icon packs,
 * sizing and placing JavaFX controls and stages, and renaming or finding references to values,
 * flows and files inside action lists. The network helpers build on each other:
 * getCurrentNetworkInterface prefers a stored interface setting and re-locates it by subnet, MAC
 * or name. Failing that, it falls back to getLocalIp and getNetworkInterfaceByIp and saves what it
 * finds. The reference helpers all walk an ArrayList of BaseAction, test concrete action types
 * with instanceof, and then rewrite ids in place, return FindResult lists or answer true or false.
 */
package app.utils;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.FileContentsToStateAction;
import app.categories.fileio.actions.FileGetLineToValueAction;
import app.categories.fileio.actions.FileLineCountAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.InsertOrReplaceLineInFileAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.input.actions.GetMouseLocationAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.media.actions.SpotifyVolumeDownAction;
import app.categories.media.actions.SpotifyVolumeUpAction;
import app.categories.states.actions.LogicAdvancedCalculationAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetButtonState;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.states.actions.NumberManipulationRoundAction;
import app.categories.states.actions.SetCaseOfValueAction;
import app.categories.states.actions.StringManipulationGetIndexOfAction;
import app.categories.states.actions.StringManipulationGetLastIndexOfAction;
import app.categories.states.actions.StringManipulationGetLengthAction;
import app.categories.states.actions.StringManipulationGetOccurencesAction;
import app.categories.states.actions.StringManipulationSplitAndGetAction;
import app.categories.states.actions.StringManipulationSubstringAction;
import app.categories.states.actions.StringManipulationTrimAction;
import app.categories.utility.actions.ClipboardToValueAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.utility.actions.GetScreenPixelColorAction;
import app.categories.utility.actions.PopupTextInputAction;
import app.categories.utility.actions.PopupYesNoAction;
import app.categories.utility.actions.WindowGetInfoAction;
import app.categories.utility.actions.WindowGetInfoRawAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.ChangeSlidersTextAction;
import app.categories.visuals.ChangeSlidersValueColorAction;
import app.categories.visuals.ChangeSlidersValueContainerColorAction;
import app.core.MainJavaFXApp;
import app.core.alert.ProgressDialog;
import app.core.alert.TPAlertTitleAndListIconTextOk;
import app.core.alert.TPAlertYesNo;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.connection.MobilePlatform;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.enums.ActionListVariant;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreFailedEvent;
import app.core.logging.Logger;
import app.core.objects.DeepLink;
import app.core.objects.FindResult;
import app.core.objects.GridLocation;
import app.core.objects.ImportPageSummary;
import app.core.objects.IntStringPair;
import app.core.objects.NetworkObject;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.hue.actions.HueRestoreStateFromValueAction;
import app.integrations.hue.actions.HueStoreCurrentStateAction;
import app.integrations.obs.v2.actions.ObsDecreaseVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsIncreaseVolumeAction;
import app.integrations.twitch.actions.TwitchChannelInfoToValueAction;
import app.integrations.twitch.actions.TwitchGameInfoToValue;
import app.integrations.twitch.actions.TwitchProfilePicUrlToValue;
import app.integrations.twitch.actions.TwitchStreamInfoToValueAction;
import app.mainscreen.MainStage;
import app.os.linux.LinuxTools;
import app.os.macos.msg.RequestCloseServicesMsg;
import app.sdk.Plugin;
import app.sdk.PluginEvent;
import app.sdk.Sdk;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.values.model.Value;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.swing.JComboBox;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

@SuppressWarnings("deprecation")

public class Tools {

	/**
	 * Shared formatter that always prints two decimal places and at least one integer digit. For
	 * example, 3.14159 gives "3.14" and 0.5 gives "0.50"; rounding follows DecimalFormat's default
	 * HALF_EVEN mode.
	 */
	public static final DecimalFormat decimalFormatTwo = new DecimalFormat("0.00");

	/**
	 * Pre-built run of exactly 52 spaces, returned by getSpaces for that one width so the loop
	 * that builds other widths is skipped.
	 */
	private static String spaces52 = "                                                    ";

	/**
	 * Opens a fixed downloads page in the default browser through AWT Desktop. A bad URI or a
	 * failed launch is ignored silently here, while openWebsite logs the same failures.
	 */
	public static void openUpdatesWebsite() {
		Desktop desktop = Desktop.getDesktop();

		try {
			URI oURL = new URI("https://www.vendor.example/#downloadstitle");
			desktop.browse(oURL);
		} catch (IOException | URISyntaxException e) {
		}
	}

	public static void openWebsite(String url) {
		// On Linux the URL is handed to xdg-open through Runtime.exec. Desktop.browse is used only
		// on other systems, and only when the platform reports BROWSE support; otherwise an error
		// is logged and nothing opens.
		if (OSUtils.isLinuxOs()) {
			Runtime runtime = Runtime.getRuntime();
			try {
				// Runtime.exec(String) splits its command on whitespace, so spaces are encoded as
				// %20 to keep the URL a single argument; "a b.html" becomes "a%20b.html".
				runtime.exec("xdg-open " + url.replace(" ", "%20"));
			} catch (IOException e) {
				Logger.get().logError("HTTP Request", "Cannot open url (001) (" + url + "): " + e.getLocalizedMessage());
			}catch(Exception e1) {
				Logger.get().logError("HTTP Request", "Cannot open url (002) (" + url + "): " + e1.getLocalizedMessage());
			}
		} else {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop desktop = Desktop.getDesktop();
	
				try {
					// Spaces are encoded here as well because the URI constructor rejects a raw
					// space with URISyntaxException, which would land in the syntax-error branch
					// below.
					URI oURL = new URI(url.replace(" ", "%20"));
					desktop.browse(oURL);
				} catch (IOException error) {
					Logger.get().logError("HTTP Request", "Cannot open url (" + url + "): " + error.getLocalizedMessage());
				} catch(URISyntaxException e1) {
					Logger.get().logError("HTTP Request", "Cannot open url, syntax error (" + url + "): " + e1.getLocalizedMessage());
				} catch(Exception e){
					Logger.get().logError("HTTP Request", "Cannot open url (" + url + "): " + e.getLocalizedMessage());
				}
			} else {
				Logger.get().logError("HTTP Request", "Cannot open url because no default browser is available :-(");
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	public static void setSelectedValueComboBox(JComboBox comboBox, String value) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			String item = (String) comboBox.getItemAt(i);

			if (item.equalsIgnoreCase(value)) {
				comboBox.setSelectedIndex(i);
				return;
			}
		}
	}
	
	/**
	 * Template for adding a value under the current user's Run key. The two %s slots take the
	 * value name and its data, and the data is stored as REG_EXPAND_SZ.
	 */
	static final String REG_ADD_CMD2 = "cmd /c reg add "
			+ "\"HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\" +
			"Run\" "
			+ "/v \"%s\" /d \"%s\" /t REG_EXPAND_SZ";

	/**
	 * Template for removing the named value from the same Run key; /f makes reg skip its
	 * confirmation prompt, so the command never waits for input.
	 */
	static final String REG_DEL_CMD2 = // For delete object ("Value")
			"cmd /c reg delete "
			+ "\"HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\" +
			"Run\" "
			+ "/v \"%s\" /f";

	/**
	 * Deletes the startup entry by its fixed value name. Failures are only logged, so
	 * setRunOnStartUpWindows carries on whether or not an old entry existed.
	 */
	private static void removeCurrentStartUpWindowsSetting() {
		String key = "TouchPortal";
	
		try {
			String cmdLine2 = String.format(REG_DEL_CMD2, key);

			Runtime.getRuntime().exec(cmdLine2);
		} catch (Exception e) {
			Logger.get().logError("System", "Failed to remove old Touch Portal entry in the Windows Startup Registry. Reason: " + e.getMessage());
		}
	}

	/**
	 * Adds or removes the startup registry entry. The data is the quoted executable path, with "
	 * -m" appended when shouldMinimize is set. The path starts from user.dir and is replaced by
	 * the copy under appBasePath when that file exists. Any exception from Runtime.exec propagates
	 * to the caller.
	 */
	public static void setRunOnStartUpWindows(boolean isSet, boolean shouldMinimize) throws Exception {
		String commands = "";
		if(shouldMinimize)
			commands = " -m";
		
		String key = "TouchPortal";
		// The path is wrapped in doubled quote characters before being put inside the already
		// quoted /d argument of the reg command.
		String value = "\"\"" + System.getProperty("user.dir") + "\\TouchPortal.exe\"\"" + commands;
		String cmdLine2 = "";
		
		File f = new File(MainJavaFXApp.appBasePath + File.separator + "TouchPortal.exe");
		if(f.exists()) {
			value = "\"\"" + f.getAbsolutePath() + "\"\"" + commands;
		}

		if (isSet) { /* To add the Object into Registry */
			// Adding first deletes any entry under the same name, so the new data replaces the old
			// one instead of meeting reg's overwrite question.
			removeCurrentStartUpWindowsSetting();

			cmdLine2 = String.format(REG_ADD_CMD2, key, value.trim());
			Logger.get().log("System", "Adding '" + value + "' as a startup application in Windows.");
		} else /* To delete the object */
			cmdLine2 = String.format(REG_DEL_CMD2, key);

		Runtime.getRuntime().exec(cmdLine2);
	}

	/**
	 * Returns the absolute path of the folder holding the jar or class directory that loaded
	 * aclass, using the code-source location when present. Otherwise the class's own resource URL
	 * is cut between the first ':' and the first '!'. For example,
	 * "file:/opt/app/lib.jar!/app/utils/Tools.class" gives "/opt/app/lib.jar", which is
	 * URL-decoded so "%20" becomes a space, and "/opt/app" is returned. That fallback expects a
	 * jar URL; without a '!' the substring call throws.
	 */
	public static String getJarContainingFolder(Class aclass) throws Exception {
		CodeSource codeSource = aclass.getProtectionDomain().getCodeSource();

		File jarFile;

		if (codeSource.getLocation() != null) {
			jarFile = new File(codeSource.getLocation().toURI());
		} else {
			String path = aclass.getResource(aclass.getSimpleName() + ".class").getPath();
			String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
			jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
			jarFile = new File(jarFilePath);
		}
		return jarFile.getParentFile().getAbsolutePath();
	}
	
	/**
	 * Asks an instance already listening on the old port to restore itself. The request carries
	 * the file associations and, when fileFlowFlowId is non-blank, the flow id and file path to
	 * hand over. A JSON reply containing COMMUNICATION_RESULT_CODE posts the messages that close
	 * this process. Any other JSON reply posts RestoreFailedEvent, and an empty or unparsable
	 * reply is only logged.
	 */
	public static void sendMessageRestore(String fileFlowFlowId, String fileFlowFilepath){

		final int port = Pref.get().getPortOld();
		// The request is built before the thread object so the Runnable can capture it as a final
		// local.
		final JSONObject data = new JSONObject();
		data.put("type", "restore");
		data.put("fileAssociations", FileAssociationManager.get().getJsonArrayOfFiles());
		
		if (fileFlowFlowId != null && !fileFlowFlowId.isBlank()) {
			data.put("fileFlow_flow_id", fileFlowFlowId);
			data.put("fileFlow_filepath", fileFlowFilepath);
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				String result = "";
				
				try {
					// The IP comes from getCurrentNetworkInterface. If that returns null, the
					// dereference lands in the generic catch, result stays empty and only the
					// final log line runs.
					String ip = getCurrentNetworkInterface().getIp();
					try (Socket s = new Socket(ip, port)) {

					OutputStream out = s.getOutputStream();

					// With autoflush on, println sends the whole JSON as one UTF-8 line.
					PrintWriter output = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
					output.println(data.toString());
					output.flush();

					BufferedInputStream inputStream = new BufferedInputStream(s.getInputStream());

					// first get all data
					waitBlockingFor(500);

					byte[] chunk;
					String inputDataString = "";
					while (inputStream.available() > 0) {
						// Chunks are at most 1024 bytes, and a smaller tail is read into an
						// exactly sized array, so 1500 available bytes are read as 1024 and then
						// 476.
						if (inputStream.available() < 1024) {
							chunk = new byte[inputStream.available()];
						} else {
							chunk = new byte[1024];
						}

						inputStream.read(chunk, 0, chunk.length);
						inputDataString += new String(chunk, StandardCharsets.UTF_8);
						chunk = new byte[0];
					}

					result = inputDataString;

					System.out.println("Maximize existing windows: " + result);

					output.close();
					out.close();
					s.close();
					}
				} catch (IOException e) {
					System.out.println("Failed maximizing the window");
					e.printStackTrace();
				} catch (Exception e) {
					System.out.println("Failed connecting...");
					e.printStackTrace();
				}

				try {
					// An empty string is not valid JSON, so a failed connection ends in the catch
					// below without posting any event.
					JSONObject ret = new JSONObject(result);

					if (ret.has("COMMUNICATION_RESULT_CODE")) {
						// Close this instance of TP
						PubSub.get().post(new AppIsClosingMessage());
						PubSub.get().post(new CloseAppGracefullyEvent());
					} else {
						PubSub.get().post(new RestoreFailedEvent());
					}
				} catch (Exception e) {
					Logger.get().logError("System", "Failed to restore already running Touch Portal application. Unexpected result.");
				}
			}
		});

		// run() executes the body on the calling thread rather than starting a new one, so this
		// method returns only after the socket exchange and the event posts are done.
		thread.run();
	}

	/**
	 * Converts a row-major index to a grid cell: y is the row from integer division and x is the
	 * remainder. Index 7 with 3 columns gives y 2 and x 1. columns must be non-zero, otherwise the
	 * division throws ArithmeticException.
	 */
	public static final GridLocation indexToGridLocation(int index, int columns){
		GridLocation retVal = new GridLocation(-1, -1);
		retVal.y = index / columns;
		retVal.x = index - (index / columns * columns);

		return retVal;
	}

	/**
	 * Inverse of indexToGridLocation: row times columns plus column, so x 1, y 2 with 3 columns
	 * gives 7.
	 */
	public static final int gridLocationToIndex(GridLocation loc, int columns){
		return loc.y * columns + loc.x;
	}


	/**
	 * Moves the mouse to an absolute location on the screen that contains it.
	 * This determines which screen you are on, and compensates the position with the offset of the top left corner of the used screen to enforce
	 * the mouse on the correct screen.
	 *
	 *
	 * @param p Absolute location
	 */
	public static void moveMouse(Point p) {

		// A Robot bound to one screen device takes coordinates relative to that screen's top-left
		// corner. With a second screen at (1920, 0), p (2000, 100) is moved to (80, 100). Only the
		// first configuration containing p is used, and a point on no screen moves nothing.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		//Get a list of all screens
		GraphicsDevice[] screenDevices = ge.getScreenDevices();
		for (GraphicsDevice device : screenDevices) {
			//get a list of all configs for the current screen
			GraphicsConfiguration[] configurations = device.getConfigurations();
			for (GraphicsConfiguration config : configurations) {
				//Get the bounds for the current config
				Rectangle bounds = config.getBounds();
				//Check if the point p is contained within the bounds
				if (bounds.contains(p)) {
					//Get the bounds lowest location
					Point b = bounds.getLocation();
					//Calculate the correct total X and Y
					Point s = new Point(p.x - b.x, p.y - b.y);
					try {
						//Move the mouse to the new calculated position on the used screen
						Robot r = new Robot(device);
						r.mouseMove(s.x, s.y);
					} catch (AWTException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
	}

	/**
	 * True when the difference lies strictly inside ±0.00001: 1.0 and 1.000009 match, while 1.0
	 * and 1.00002 do not. NaN never matches, since every comparison with NaN is false.
	 */
	public static boolean isSameDouble(double a, double b) {
		if ((a - b) < 0.00001 && (a - b) > -0.00001)
			return true;

		return false;
	}

	/**
	 * Blocks the calling thread until the wall-clock deadline passes. The clock is checked in a
	 * loop and interrupts are swallowed, so an interrupt cannot end the wait early. Waits above
	 * 201 ms poll every 10 ms; shorter ones call sleep(0) repeatedly for a tighter finish, keeping
	 * a core busy meanwhile. Zero or negative values return at once.
	 */
	public static final void waitBlockingFor(long milliseconds) {
		long continueTime = System.currentTimeMillis() + milliseconds;

		if (milliseconds > 201) {
			while (System.currentTimeMillis() < continueTime) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
				}
			}
		} else {
			while (System.currentTimeMillis() < continueTime) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Shows a modal progress dialog with a wait cursor and runs a BackupTask on a background
	 * thread; the task copies the data folder, then closes the dialog and reports success or
	 * failure itself. The method returns true immediately, before the task finishes.
	 */
	public static boolean createBackup(Stage ref) {
		ProgressDialog progress = ProgressDialog.newInstance(ref, Messages.getString("Backup.progress_message"));

		progress.initOwner(ref);
		progress.initModality(Modality.APPLICATION_MODAL);

		progress.show();
		Platform.runLater(() -> {
			progress.getScene().setCursor(Cursor.WAIT);

		});
		Task<Integer> task = new BackupTask(ref, progress);

		Thread th = new Thread(task);
		// A daemon thread means a running task never keeps the JVM alive at exit.
		th.setDaemon(true);
		th.start();
		return true;
	}

	/**
	 * Lets the user pick a .tpi file and imports it; cancelling the chooser returns null without
	 * touching the icon pack folder.
	 */
	public static File triggerImportIconPack(Stage ref) {
		File chosenFile = FileUtil.requestFile(ref, "Select Icon pack to open", "Touch Portal Iconpack files",
				"*.tpi");
		if (chosenFile == null){
			return null;
		}
		return importIconPackByFile(chosenFile);
	}

	/**
	 * Unzips an icon pack into the icon packs folder and returns the folder to open. The target is
	 * named after the file without ".tpi", with "0" appended until the name is free, so "Pack.tpi"
	 * goes to "Pack0" when "Pack" exists. Files in a zip subfolder go to a sibling folder named
	 * "<pack> - <subfolder>", so "Blue/a.png" lands in "Pack0 - Blue/a.png". Folders left with
	 * fewer than four entries are then removed. A file that cannot be opened shows an error and
	 * gives null.
	 */
	public static File importIconPackByFile(File importedFile) {
		String zipname = importedFile.getName().replace(".tpi", "");
		File outputfolder = new File(Api.getIconPacksDir() + "/" + zipname);

		File initialParentDir = null, firstFolderEncounter = null;
		String newname;
		// Both the path and zipname get the suffix, since zipname is later used to build and find
		// the sibling folders.
		while (outputfolder.exists()) {
			newname = outputfolder.getAbsolutePath() + "0";
			zipname += "0";

			outputfolder = new File(newname);
		}

		outputfolder.mkdirs();

		initialParentDir = outputfolder;
		HashMap<String, String> subFolders = new HashMap<String, String>();
		try {
			InputStream input = FileUtils.openInputStream(importedFile);

			// Extraction runs only for a folder with fewer than four entries, and a freshly
			// created folder has none.
			if (outputfolder.isDirectory()) {
				int imgCount = outputfolder.list().length;

				if (imgCount < 4) {
					byte[] buffer = new byte[1024];
					try (ZipInputStream zis = new ZipInputStream(input)) {
						ZipEntry ze = zis.getNextEntry();
						while (ze != null) {
							if (!ze.isDirectory()) {
								String fileName = ze.getName();
								Path path = Paths.get(fileName);
								// The first file seen in a new zip subfolder registers that
								// subfolder's renamed target. If it is the first subfolder
								// overall, it also becomes the folder to return.
								if (path.getParent() != null) {
									String dir = path.getParent().toString();
									if (!subFolders.containsKey(dir)) {
										String newFolder = zipname + " - " + dir;

										subFolders.put(dir, newFolder);

										if (firstFolderEncounter == null) {
											// Removing zipname from the target path leaves the
											// icon packs folder, so the renamed subfolder becomes
											// a sibling of the main target rather than a child.
											firstFolderEncounter = new File(outputfolder.getAbsolutePath()
													.replace(zipname, "") + File.separator + newFolder);
										}
									}

								}
								// Each registered subfolder contained in the entry name is
								// rewritten to its sibling name, and the base drops back to the
								// icon packs folder, giving this entry's final location.
								String tmpOutputFolder = outputfolder.getAbsolutePath();
								for (Map.Entry<String, String> entry : subFolders.entrySet()) {
									final String originalFolder = entry.getKey();
									final String refactoredFolder = entry.getValue();

									if (fileName.contains(originalFolder)) {
										tmpOutputFolder = tmpOutputFolder.replace(zipname, "");
										fileName = fileName.replace(originalFolder, refactoredFolder);
									}
								}

								File newFile = new File(tmpOutputFolder + File.separator + fileName);

								// Entries whose canonical path is not strictly inside the icon
								// packs folder, such as names climbing out with "..", are skipped
								// without being written.
								if (!isInsideFolder(newFile, outputfolder.getAbsoluteFile().getParentFile())) {
									zis.closeEntry();
									ze = zis.getNextEntry();
									continue;
								}

								// Creates the target folder on demand, since a directory entry may
								// be missing or may come after its files.
								newFile.getParentFile().mkdirs();

								try (FileOutputStream fos = new FileOutputStream(newFile)) {
									int len;
									// Copies the entry in 1024-byte pieces; read returns -1 at the end
									// of the current entry, which ends the loop.
									while ((len = zis.read(buffer)) > 0) {
										fos.write(buffer, 0, len);
									}
								}
								zis.closeEntry();
							} else {
								// Directory entries register their renamed sibling the same way,
								// using the raw entry name, which keeps its trailing '/'.
								String newFolder = zipname + " - " + ze.getName();
								subFolders.put(ze.getName(), newFolder);

								if (firstFolderEncounter == null)
									firstFolderEncounter = new File(outputfolder.getAbsolutePath()
											.replace(zipname, "") + File.separator + newFolder);
							}

							ze = zis.getNextEntry();
						}

						zis.closeEntry();
						zis.close();
						input.close();

					} catch (IOException e) {
						// Extraction errors are shown to the user, and the cleanup below still
						// runs.
						TpPopup.createErrorMessageAndShow(MainStage.ref,
								Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix") + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			TpPopup.createErrorMessageAndShow(MainStage.ref,
					Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix") + e.getMessage());
			e.printStackTrace();
			outputfolder.delete();
			return null;
		}

		// Remove folder if it holds fewer than four entries
		if (initialParentDir.exists() && initialParentDir.list().length < 4) {
			// File.delete removes a directory only when it is empty and returns false otherwise,
			// so a main folder that still holds a few files stays.
			try {
				initialParentDir.delete();
			} catch (Exception e) {
			}
		}
		// Remove sub folders that hold fewer than four entries
		if (firstFolderEncounter != null) {
			for (Map.Entry<String, String> entry : subFolders.entrySet()) {
				final String originalFolder = entry.getKey();
				final String refactoredFolder = entry.getValue();

				File folder = new File(initialParentDir.getAbsolutePath().replace(zipname, "") + File.separator
						+ refactoredFolder);

				if (folder.exists()) {
					int count = folder.list().length;

					if (count < 4) {
						// try to delete files, otherwise we won't be able to delete folder!
						File[] files = folder.listFiles();
						// listFiles returns null when the folder cannot be read; that case skips
						// straight to the folder delete.
						if (files != null && files.length > 0) {
							for (File file : files) {
								try {
									file.delete();
								} catch (Exception e) {
								}
							}
						}
						try {
							folder.delete(); // still not sure we can delete the folder!
						} catch (Exception e) {
						}
					}
				}
			}

			// The first sibling folder created for a zip subfolder is returned; outputfolder is
			// returned only when the pack had no subfolders.
			return firstFolderEncounter;
		} else {
			return outputfolder;
		}
	}

	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links, and accepts only paths
	 * strictly below the folder; the folder itself gives false. Path.startsWith compares whole
	 * name elements, so "/icons2/a.png" is not inside "/icons".
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		Path base = folder.getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}

	public static ArrayList<NetworkObject> getLocalIpAddresses() {
		ArrayList<NetworkObject> result = new ArrayList<>();

		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			String logResult = "";
			for (NetworkInterface netIf : Collections.list(nets)) {

				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					String ip = inetAddress.getHostAddress();
					if (!ip.contains(":") && !ip.equalsIgnoreCase("127.0.0.1")) {
						result.add(new NetworkObject(ip, netIf.getName(), getMacAddressFromBytes(netIf.getHardwareAddress())));
						logResult += "\n" + netIf.getName() + " - " + inetAddress;
					}
				}
			}

			if (!logResult.isBlank()) {
				// The adapter list is logged only when at least one address qualified.
				Logger.get().log("System", StringUtils.padMultiline("Available Network Adapters:" + logResult, 0, 23 + 21));
			}
		} catch (SocketException e1) {
			Logger.get().logError("System", "Socket Error get list of local IPS: " + e1.getMessage());

		} catch (Exception e) {
			Logger.get().logError("System", "General Error geting list of local IPS: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Formats a hardware address as upper-case hex pairs joined by '-', so bytes 0x00, 0x1A, 0xFF
	 * give "00-1A-FF". %02X prints a negative byte as its two unsigned digits. null, for an
	 * interface without a hardware address, and an empty array both give an empty string.
	 */
	public static String getMacAddressFromBytes(byte[] macBytes) {
		if(macBytes == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < macBytes.length; i++) {
		    sb.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));        
		}

		return sb.toString();
	}

	/**
	 * Returns the first interface owning exactly the given address text, IPv4 or IPv6. Returns
	 * null for a null or blank ip, for no match, or after a logged lookup failure.
	 */
	public static NetworkInterface getNetworkInterfaceByIp(String ip) {

		if (ip == null || ip.trim().isEmpty())
			return null;

		try {

			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

			for (NetworkInterface netIf : Collections.list(nets)) {

				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					if (inetAddress.getHostAddress() != null) {
						String ipaddress = inetAddress.getHostAddress();

						if (ip.equalsIgnoreCase(ipaddress)) {
							return netIf;
						}
					}
				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Tools", "Socket Error get list of local network interfaces: " + e1.getMessage());
			e1.printStackTrace();
		} catch (Exception e) {
			Logger.get().logError("Tools", "General Error geting list of local network interfaces: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the first IPv4 address of the interface whose name equals name ignoring case.
	 * Returns null when name is blank, the interface has only IPv6 addresses, nothing matches, or
	 * the lookup fails.
	 */
	public static String getNetworkInterfaceIpByName(String name) {
		if (name == null || name.trim().isEmpty())
			return null;

		try {

			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();

				if (netIf.getName().equalsIgnoreCase(name)) {

					for (InetAddress inetAddress : Collections.list(inetAddresses)) {
						if (inetAddress.getHostAddress() != null) {
							String ipaddress = inetAddress.getHostAddress();
							if (!ipaddress.contains(":")) {
								return ipaddress;
							}
						}
					}
				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Tools", "Error geting network interface IP by name: " + e1.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Tools", "General Error geting network interface IP by name: " + e.getMessage());
		}
		return null;
	}

	public static NetworkObject getNetworkInterfaceByPreviousIp(String oldIp) {
		String[] oldPart = oldIp.split("\\.");

		try {

			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					String ipaddress = inetAddress.getHostAddress();
					if (!ipaddress.contains(":")) {
						String[] testIp = ipaddress.split("\\.");

						if (oldPart.length > 3 && testIp.length > 3 && oldPart[0].equalsIgnoreCase(testIp[0])
								&& oldPart[1].equalsIgnoreCase(testIp[1]) && oldPart[2].equalsIgnoreCase(testIp[2])) {
							return new NetworkObject(ipaddress, netIf.getName(), "");
						}
					}

				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Tools", "Error geting network interface using stored IP address: " + e1.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Tools", "General Error geting network interface using stored IP address: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the first IPv4 address of the interface whose MAC, formatted by
	 * getMacAddressFromBytes, equals mac ignoring case. A stored MAC must therefore use the same
	 * hyphenated hex form. Interfaces without a hardware address are passed over, and null means
	 * no match.
	 */
	public static String getNetworkInterfaceIpByMac(String mac) {

		try {

			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netIf.getInetAddresses();

				if (netIf.getHardwareAddress() != null) {
					String tmpMac = getMacAddressFromBytes(netIf.getHardwareAddress());
					if (tmpMac.equalsIgnoreCase(mac)) {

						for (InetAddress inetAddress : Collections.list(inetAddresses)) {
							String ipaddress = inetAddress.getHostAddress();
							if (!ipaddress.contains(":")) {
								return ipaddress;
							}
						}
					}
				}
			}
		} catch (SocketException e1) {
			Logger.get().logError("Tools", "Error geting network interface by mac address: " + e1.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Tools", "General Error geting network interface by mac address: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns this host's address as text, or the string "error" when it cannot be determined;
	 * callers test for that marker rather than for null.
	 */
	public static String getLocalIp() {
		try {
			if (OSUtils.isLinuxOs()) {
				// Linux takes its first own address from LinuxTools instead of
				// InetAddress.getLocalHost, and a null result becomes "error".
				InetAddress localhost = LinuxTools.getFirstOwnIpAddress();
				if (localhost == null) {
					return "error";
				}
				return localhost.getHostAddress();
			} else {
				InetAddress localhost = InetAddress.getLocalHost();
				String result = localhost.getHostAddress();
				// When the local-host lookup gives loopback, or the other address the code logs as
				// virtual, the first interface address differing from both is used. If none
				// exists, the original result is returned.
				if (result.equalsIgnoreCase("192.168.56.1") ||
					result.equalsIgnoreCase("127.0.0.1")) {
					Logger.get().log("Tools", "Retrieved virtual address: " + result + " - Trying to find better network object");
					ArrayList<NetworkObject> networkObjects = getLocalIpAddresses();

					for (NetworkObject no : networkObjects) {
						if (!no.getIp().equalsIgnoreCase("192.168.56.1") && 
								!no.getIp().equalsIgnoreCase("127.0.0.1")) {
							return no.getIp();
						}
					}
				}
				return result;
			}
		} catch (UnknownHostException e) {
			Logger.get().logError("Tools", "UnknownHostException - "+ e.getMessage());
			return "error";
		}
	}

	/**
	 * Works out the interface to serve on. A stored "usedNetworkInterface" setting is parsed and
	 * matched against current addresses by subnet. If that fails, its IP is refreshed by MAC when
	 * a MAC is stored, else by interface name, and that object is returned, possibly with a null
	 * IP. Without a usable setting, the host IP is matched to an interface and the result saved as
	 * the new setting. Returns null when nothing resolves.
	 */
	public static NetworkObject getCurrentNetworkInterface() {
		String ni = SettingsUtil.getInstance().getSetting("usedNetworkInterface", "");
		if (!ni.isEmpty()) {
			Logger.get().log("Tools", "Stored network interface found: " + ni);
			NetworkObject no = NetworkObject.parse(ni);

			if (no != null) {
				NetworkObject translatedNetworkObject = getNetworkInterfaceByPreviousIp(no.getIp());

				if (translatedNetworkObject == null) {
					String ip = "";

					/*
					 * The ip might be switched, so try by mac address first.
					 */

					if (no.getMac() != null && !no.getMac().trim().isEmpty()) {
						ip = getNetworkInterfaceIpByMac(no.getMac());
					} else {
						ip = getNetworkInterfaceIpByName(no.getName());
					}
					no.setIp(ip);
					return no;
				}
				return translatedNetworkObject;
			}
		} else {
			Logger.get().log("Tools", "No stored network interface found...");
		}

		String ip = getLocalIp();
		// Only the "error" marker from getLocalIp ends the search here; a null IP falls through
		// and getNetworkInterfaceByIp returns null for it.
		if (ip != null && !ip.isBlank() && ip.equalsIgnoreCase("error")) {
			return null;
		}

		NetworkInterface networkInterface = getNetworkInterfaceByIp(ip);
		if (networkInterface != null) {
			try {
				Logger.get().logError("Tools", "Parsing network interface: " + networkInterface.getName());
				NetworkObject no = new NetworkObject(ip, networkInterface.getName(), getMacAddressFromBytes(networkInterface.getHardwareAddress()));

				if (no != null) {
					// Saving the interface makes later calls take the stored-setting path above.
					SettingsUtil.getInstance().setSetting("usedNetworkInterface", no.toString());
				}

				return no;
			} catch (SocketException e) {
				Logger.get().logError("Tools", "Parsing network interface found by ip failed... " + e.getMessage());
				return null;
			} catch (Exception e) {
				Logger.get().logError("Tools", "General Error - Parsing network interface found by ip failed... (" + ip + ")" + e.getMessage());
				return null;
			}
		} else {
			Logger.get().log("Tools", "No network interface found by ip: " + ip);
		}

		return null;
	}

	// -----------------------------------------------------------------
	public static boolean isActionAllowed(BaseAction action, ActionListVariant currentListVariant) {
		switch (currentListVariant) {
		case FOR_BUTTON_PRESSED:
			if (action.isEvent()) {
				return false;
			}
			if (action instanceof ChangeSlidersValueColorAction
					|| action instanceof ChangeSlidersValueContainerColorAction
					|| action instanceof ChangeSlidersTextAction) {
				return false;
			}
			break;
		case FOR_BUTTON_ONHOLD:
			if ((action instanceof KeyPressActionV2) == false &&
				(action instanceof SpotifyVolumeDownAction) == false &&
				(action instanceof SpotifyVolumeUpAction) == false &&
				(action instanceof ObsIncreaseVolumeAction) == false &&
				(action instanceof ObsDecreaseVolumeSourceAction) == false) {
				return false;
			}
			break;
		case FOR_FLOWS:
			if (action.isEvent()) {
				return false;
			}
			if (action instanceof ChangeSlidersValueColorAction
					|| action instanceof ChangeSlidersValueContainerColorAction
					|| action instanceof ChangeSlidersTextAction) {
				return false;
			}
			break;

		case FOR_GLOBAL_EVENT_RUNS:

			if (action.isEvent()) {
				return false;
			}
			// Global event runs additionally refuse LogicSetButtonState, which the other lists
			// accept.
			if (action instanceof LogicSetButtonState) {
				return false;
				}
			if (action instanceof ChangeSlidersValueColorAction
				|| action instanceof ChangeSlidersValueContainerColorAction
				|| action instanceof ChangeSlidersTextAction) {
				return false;
			}
			break;

		case FOR_BUTTON_EVENT:

			if (action instanceof ChangeSlidersValueColorAction
					|| action instanceof ChangeSlidersValueContainerColorAction
					|| action instanceof ChangeSlidersTextAction) {
				return false;
			}
			break;

		case FOR_RANGE_CONNECTORS: // Only allow actions that can work with a received 0-100 value
			if (action.hasSliderConnector() == false) {
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}
	// -----------------------------------------------------------------

	/**
	 * Gives a list cell of a combo box a hand cursor and lightens it while the mouse is over it.
	 */
	public static void setCellMouseStyle(javafx.scene.control.ListCell<?> cell) {
		cell.setCursor(Cursor.HAND);
		cell.setOnMouseEntered(event -> cell.setEffect(new javafx.scene.effect.ColorAdjust(0, 0, 0.2, 0)));
		cell.setOnMouseExited(event -> cell.setEffect(null));
	}

	public static void autoResizeTextField(TextField textfield) {
		autoResizeTextField(textfield, 32);
	}

	/**
	 * Fits the field's width to its current text. A detached Text node in the same font measures
	 * the text, then side padding and 8 are added, never going below minimumWidth. Text 40 wide
	 * with 5 padding per side gives 58, while empty text gives 18 and is raised to the minimum.
	 * Setting pref, min and max to one number stops the layout from stretching or shrinking the
	 * field.
	 */
	public static void autoResizeTextField(TextField textfield, int minimumWidth) {

		Text text = new Text(textfield.getText());
		text.setFont(textfield.getFont());
		double width = text.getLayoutBounds().getWidth() + textfield.getPadding().getLeft()
		+ textfield.getPadding().getRight() + 8.0;

		width = Math.max(width, minimumWidth);

		textfield.setPrefWidth(width);
		textfield.setMinWidth(width);
		textfield.setMaxWidth(width);

		textfield.positionCaret(textfield.getCaretPosition());
	}

	/**
	 * Estimates the height that shows all text: measured text height plus top and bottom padding,
	 * one extra unit per line and a flat 20. Lines are counted by splitting on CRLF, CR or LF.
	 * split drops trailing empty parts, so "a\nb\n" counts 2 lines and "" counts 1. A null area
	 * gives 0.
	 */
	public static double getHeightTextArea(TextArea idField) {
		if(idField == null){
			return 0;
		}
		Text text = new Text(idField.getText());
		text.setFont(idField.getFont());

		int lines = idField.getText().split("\r\n|\r|\n").length;

		return text.getLayoutBounds().getHeight() + idField.getPadding().getTop() + idField.getPadding().getBottom() + 1.0 * lines + 20.0;
	}

	/**
	 * Measures how tall the text becomes when wrapped at textWidth in the given font family and
	 * size. VISUAL bounds cover only the drawn glyphs, so the result can be smaller than the full
	 * line box, for instance for text without descenders.
	 */
	public static double getTextHeight(String textToMeasure, double textWidth, String fontFamily, double fontSize) {
		Text text = new Text(textToMeasure);

		Font font = new Font(fontFamily, fontSize);
		text.setFont(font);

		text.setWrappingWidth(textWidth);
		text.setBoundsType(TextBoundsType.VISUAL);

		return text.getLayoutBounds().getHeight();
	}

	/**
	 * Resizes the area to fit its text both ways. Width is the measured text width plus side
	 * padding and 50; height follows the getHeightTextArea formula. Both values are truncated to
	 * int before being applied, so 123.7 becomes 123.
	 */
	public static void autoResizeTextArea(TextArea idField) {
		Text text = new Text(idField.getText());
		text.setFont(idField.getFont());

		double width = text.getLayoutBounds().getWidth() + idField.getPadding().getLeft()
		+ idField.getPadding().getRight() + 50.0;

		JavaFXUtils.setNodeExactWidth(idField, (int)width);

		int lines = idField.getText().split("\r\n|\r|\n").length;

		double calculatedHeight = text.getLayoutBounds().getHeight() + idField.getPadding().getTop() + idField.getPadding().getBottom() + 1.0 * lines + 20.0;
		JavaFXUtils.setNodeExactHeight(idField, (int)calculatedHeight);
		idField.positionCaret(idField.getCaretPosition());
	}

	/**
	 * Stops a double spinner's auto-repeat by calling getBehavior and then stopSpinning on its
	 * skin through reflection. Returns false if the skin lacks either method or the call fails. A
	 * spinner with no skin yet throws NullPointerException, which is not caught here.
	 */
	public static boolean stopDoubleSpinner(Spinner<Double> spinner) {
		try {
			Skin<?> skin = spinner.getSkin();
			Object behavior = skin.getClass().getMethod("getBehavior").invoke(skin);
			behavior.getClass().getMethod("stopSpinning").invoke(behavior);
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| SecurityException e) {
			return false;
		}
		return true;
	}

	/**
	 * Integer twin of stopDoubleSpinner, with the same reflective calls, return values and need
	 * for an existing skin.
	 */
	public static boolean stopSpinner(Spinner<Integer> spinner) {
		try {

			Skin<?> skin = spinner.getSkin();
			Object behavior = skin.getClass().getMethod("getBehavior").invoke(skin);
			behavior.getClass().getMethod("stopSpinning").invoke(behavior);
		} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| SecurityException e) {
			return false;
		}
		return true;
	}

	/**
	 * Shows a wait cursor while runnable runs on the FX thread. A helper thread queues the cursor
	 * change and sleeps 100 ms so a pulse can draw the cursor before the work occupies the FX
	 * thread. It then queues the work followed by the cursor reset. The method returns at once; if
	 * runnable throws, the reset in the same lambda is skipped.
	 */
	public static void runCodeWaitCursor(Scene scene, Runnable runnable) {
		Thread bleh = new Thread(new Runnable() {

			@Override
			public void run() {
				Platform.runLater(() -> {
					scene.getRoot().setCursor(Cursor.WAIT);
				});
				sleep(100);
				Platform.runLater(() -> {
					runnable.run();
					scene.getRoot().setCursor(Cursor.DEFAULT);
				});
			}
		});
		bleh.start();
	}

	/**
	 * Converts a full string into the part between the start and end string.
	 *
	 * @param wholeString the string to be parsed
	 * @param startString the string to search for as a start
	 * @param endString the string to search for as a finish
	 * @return returns the part between the start and end string if succesfull, otherwise an empty string
	 */
	public static String parseFrom(String wholeString, String startString, String endString){
		// endString is searched only after the end of startString, so a marker shared by both is
		// not found inside the start: parseFrom("a[x]b", "[", "]") and parseFrom("|x|", "|", "|")
		// both give "x".
		int start = wholeString.indexOf(startString);
		if(start>-1) {
			int end = wholeString.indexOf(endString, start + startString.length());
			if(end>-1) {
				return wholeString.substring(start + startString.length(), end);
			}
		}
		return "";
	}

	/**
	 * Whitespace-only text counts as empty, so " " and "\t" both give true.
	 */
	public static boolean isNullOrEmpty(String title) {

		if (title == null || title.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNotNullOrEmpty(String title) {

		return !isNullOrEmpty(title);
	}

	/**
	 * Swallows interruption, which also clears the thread's interrupted flag. A negative time
	 * makes Thread.sleep throw IllegalArgumentException, which is swallowed too. In both cases the
	 * method just returns.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException | IllegalArgumentException e) {
		}
	}


	/**
	 * Clamps val into [min, max]: minmax(0, 150, 100) gives 100 and minmax(0, -5, 100) gives 0. If
	 * min exceeds max, the result is always max.
	 */
	public static int minmax(int min, int val, int max) {
		return Math.min(max, Math.max(min, val));
	}

	public static double minmax(double min, double val, double max) {
		return Math.min(max, Math.max(min, val));
	}

	/**
	 * Runs code once after delayInMs on the Timer's background thread, not the FX thread, so code
	 * touching JavaFX nodes must use Platform.runLater itself. Every call creates its own Timer.
	 */
	public static void runDelayed(int delayInMs, Runnable code) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					code.run();
				} finally {
					timer.cancel();
				}
			}
		}, delayInMs);
	}

	/**
	 * Returns the screen location for a given popup, relative to its parent. I.E. Where to show a popup given a parent stage
	 */
	public static Point getStartLocation(Stage parent, double width, double height){
		// Delegates with the parent's current position and size.
		return getStartLocation(width, height, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
	}

	/**
	 * Returns the screen location for a given popup, relative to its parent. I.E. Where to show a popup
	 */
	public static Point getStartLocation(double popupWidth, double popupHeight, double parentX, double parentY, double parentWidth, double parentHeight)
	{
		final Point result = new Point();

		// Centres the popup on the parent and clamps to non-negative coordinates. With a parent at
		// (0, 0) sized 800x600 and a 200x100 popup, x is 0 + 400 - 100 = 300 and y is 300 - 50 =
		// 250.
		int halfW = (int)(popupWidth * 0.5);
		int halfH = (int)(popupHeight * 0.5);

		int parentW = (int)(parentWidth * 0.5);
		result.x = Math.max(0, (int)(parentX + (parentW - halfW)));
		result.y = Math.max(0, (int)(parentY + ((parentHeight * 0.5) - halfH)));

		// Make sure the popup is fully shown.
		double endX = result.x + popupWidth;
		double endY = result.y + popupHeight;

		double correction = 0;

		// Looks up the screen under a 100x100 square starting at the popup's bottom-right corner,
		// which is where overflow would show.
		ObservableList<Screen> screens = Screen.getScreensForRectangle(endX,endY,100,100);

		// If no screen is found, the probe square moves 100 units up and left per try, up to 4000
		// back, for corners that lie off every screen. The first screen found decides the
		// correction and ends the loop; if none is found, the centred position stays.
		do {
			if (screens.size() >= 1) {
				Screen screen = screens.get(0);
				if (screen != null) {

					// A popup ending at y 1100 on a screen whose visual area ends at 1040 moves up
					// by 60, and the right edge is handled the same way. endX and endY come from
					// the centred position, not from the probe square.
					if (screen.getVisualBounds().getMaxY() < endY) {
						double diff = endY - screen.getVisualBounds().getMaxY();
						result.y -= diff;
					}
					if (screen.getVisualBounds().getMaxX() < endX) {
						double diff = endX - screen.getVisualBounds().getMaxX();
						result.x -= diff;
					}
				}
				break;
			}
			correction += 100;
			screens = Screen.getScreensForRectangle(endX - correction, endY - correction, 10, 10);
		} while (correction <= 4000);

		return result;
	}

	/**
	 * Copies the arguments in order into a new mutable list; no arguments give an empty list.
	 */
	public static ArrayList<String> createArrayList(String... strings) {
		ArrayList<String> result = new ArrayList<>();

		for (String value : strings) {
			result.add(value);
		}

		return result;
	} 

	/**
	 * Returns file itself when it does not exist. Otherwise the first extension found anywhere in
	 * the path gets "1" inserted before every occurrence until the name is free: "a.png", then
	 * "a1.png", "a11.png". It then returns that free file. With no matching extension the result
	 * is file itself.
	 */
	public static File makeUniqueFile(File file, String... extensions) {
		if (!file.exists()) {
			return file;
		} else {

			for (String extension : extensions) {
				if (file.getAbsolutePath().contains(extension)) {
					while (file.exists()) {
						file = new File(file.getAbsolutePath().replace(extension, "1" + extension));
					}
					return file;
				}
			}
		}
		return file;
	}

	/**
	 * Sets the id of a Value parsed from an action's data and hands it back, so the action can
	 * store the renamed copy through its setValue.
	 */
	private static Value renameValue(Value value, String newValueName) {
		value.setId(newValueName);
		return value;
	}

	/**
	 * Renames references from value oldValueName to newValueName in every action, in place, and
	 * reports whether anything changed. Each known type has its id or target Value renamed,
	 * matched ignoring case, followed by fixIntegrityValue. Then every action, known or not, has
	 * its "${value:...}" tokens replaced in its JSON form and is reloaded from that text.
	 */
	public static boolean changeValueReference(ArrayList<BaseAction> actions, String oldValueName, String newValueName) {
		boolean hasChangedData = false;

		for (BaseAction action : actions) {
			if (action instanceof LogicIfAction) {
				LogicIfAction logicIfAction = (LogicIfAction) action;

				if (logicIfAction.getStateId().equalsIgnoreCase(oldValueName)) {
					logicIfAction.setStateId(newValueName);
					hasChangedData = true;
				}
			} else if (action instanceof LogicExtendedIfAction) {
				LogicExtendedIfAction logicExtendedIfAction = (LogicExtendedIfAction) action;

				// LogicExtendedIfAction renames inside its own conditions and reports whether it
				// changed anything.
				if (logicExtendedIfAction.changeValueReference(oldValueName, newValueName)) {
					hasChangedData = true;
				}
			} else if (action instanceof LogicSetValueAction) {
				LogicSetValueAction logicSetValueAction = (LogicSetValueAction) action;

				if (logicSetValueAction.getId().equalsIgnoreCase(oldValueName)) {
					logicSetValueAction.setId(newValueName);
					logicSetValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof LogicIncrementCustomState) {
				LogicIncrementCustomState logicIncrementCustomState = (LogicIncrementCustomState) action;

				if (logicIncrementCustomState.getId().equalsIgnoreCase(oldValueName)) {
					logicIncrementCustomState.setId(newValueName);
					logicIncrementCustomState.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof LogicRandomizeCustomState) {
				LogicRandomizeCustomState logicRandomizeCustomState = (LogicRandomizeCustomState) action;

				if (logicRandomizeCustomState.getId().equalsIgnoreCase(oldValueName)) {
					logicRandomizeCustomState.setId(newValueName);
					logicRandomizeCustomState.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof OnStateAwarenessChangedEvent) {
				OnStateAwarenessChangedEvent onStateAwarenessChanagedEvent = (OnStateAwarenessChangedEvent) action;

				if (onStateAwarenessChanagedEvent.getStateId().equalsIgnoreCase(oldValueName)) {
					onStateAwarenessChanagedEvent.setStateId(newValueName);
					onStateAwarenessChanagedEvent.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof FileContentsToStateAction) {
				FileContentsToStateAction fileContentsToStateAction = (FileContentsToStateAction) action;

				if (fileContentsToStateAction.getId().equalsIgnoreCase(oldValueName)) {
					fileContentsToStateAction.setId(newValueName);
					fileContentsToStateAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof FileGetLineToValueAction) {
				FileGetLineToValueAction fileGetLineToValueAction = (FileGetLineToValueAction) action;

				// These types hold their target as a Value object that may be null; a null target
				// is skipped rather than renamed.
				if (fileGetLineToValueAction.getValue() != null && fileGetLineToValueAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					fileGetLineToValueAction.setValue(renameValue(fileGetLineToValueAction.getValue(), newValueName));
					fileGetLineToValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof FileLineCountAction) {
				FileLineCountAction fileLineCountAction = (FileLineCountAction) action;

				if (fileLineCountAction.getValue() != null && fileLineCountAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					fileLineCountAction.setValue(renameValue(fileLineCountAction.getValue(), newValueName));
					fileLineCountAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof LogicCalculateStatesAction) {
				LogicCalculateStatesAction logicCalculateStatesAction = (LogicCalculateStatesAction) action;

				if (logicCalculateStatesAction.getValue() != null && logicCalculateStatesAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					logicCalculateStatesAction.setValue(renameValue(logicCalculateStatesAction.getValue(), newValueName));
					logicCalculateStatesAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof LogicAdvancedCalculationAction) {
				LogicAdvancedCalculationAction logicAdvancedCalculationAction = (LogicAdvancedCalculationAction) action;

				if (logicAdvancedCalculationAction.getValue() != null && logicAdvancedCalculationAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					logicAdvancedCalculationAction.setValue(renameValue(logicAdvancedCalculationAction.getValue(), newValueName));
					logicAdvancedCalculationAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof HueStoreCurrentStateAction) {
				HueStoreCurrentStateAction hueStoreCurrentStateAction = (HueStoreCurrentStateAction) action;

				if (hueStoreCurrentStateAction.getValue() != null && hueStoreCurrentStateAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					hueStoreCurrentStateAction.setValue(renameValue(hueStoreCurrentStateAction.getValue(), newValueName));
					hueStoreCurrentStateAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof HueRestoreStateFromValueAction) {
				HueRestoreStateFromValueAction hueRestoreStateFromValueAction = (HueRestoreStateFromValueAction) action;

				if (hueRestoreStateFromValueAction.getValue() != null && hueRestoreStateFromValueAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					hueRestoreStateFromValueAction.setValue(renameValue(hueRestoreStateFromValueAction.getValue(), newValueName));
					hueRestoreStateFromValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationSubstringAction) {
				StringManipulationSubstringAction stringManipulationSubstringAction = (StringManipulationSubstringAction) action;

				if (stringManipulationSubstringAction.getValue() != null && stringManipulationSubstringAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationSubstringAction.setValue(renameValue(stringManipulationSubstringAction.getValue(), newValueName));
					stringManipulationSubstringAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationGetLengthAction) {
				StringManipulationGetLengthAction stringManipulationGetLengthAction = (StringManipulationGetLengthAction) action;

				if (stringManipulationGetLengthAction.getValue() != null && stringManipulationGetLengthAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationGetLengthAction.setValue(renameValue(stringManipulationGetLengthAction.getValue(), newValueName));
					stringManipulationGetLengthAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationGetIndexOfAction) {
				StringManipulationGetIndexOfAction stringManipulationGetIndexOfAction = (StringManipulationGetIndexOfAction) action;

				if (stringManipulationGetIndexOfAction.getValue() != null && stringManipulationGetIndexOfAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationGetIndexOfAction.setValue(renameValue(stringManipulationGetIndexOfAction.getValue(), newValueName));
					stringManipulationGetIndexOfAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationGetLastIndexOfAction) {
				StringManipulationGetLastIndexOfAction stringManipulationGetLastIndexOfAction = (StringManipulationGetLastIndexOfAction) action;

				if (stringManipulationGetLastIndexOfAction.getValue() != null && stringManipulationGetLastIndexOfAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationGetLastIndexOfAction.setValue(renameValue(stringManipulationGetLastIndexOfAction.getValue(), newValueName));
					stringManipulationGetLastIndexOfAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationGetOccurencesAction) {
				StringManipulationGetOccurencesAction stringManipulationGetOccurencesAction = (StringManipulationGetOccurencesAction) action;

				if (stringManipulationGetOccurencesAction.getValue() != null && stringManipulationGetOccurencesAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationGetOccurencesAction.setValue(renameValue(stringManipulationGetOccurencesAction.getValue(), newValueName));
					stringManipulationGetOccurencesAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof NumberManipulationRoundAction) {
				NumberManipulationRoundAction numberManipulationRoundAction = (NumberManipulationRoundAction) action;

				if (numberManipulationRoundAction.getValue() != null && numberManipulationRoundAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					numberManipulationRoundAction.setValue(renameValue(numberManipulationRoundAction.getValue(), newValueName));
					numberManipulationRoundAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationTrimAction) {
				StringManipulationTrimAction stringManipulationTrimAction = (StringManipulationTrimAction) action;

				if (stringManipulationTrimAction.getValue() != null && stringManipulationTrimAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationTrimAction.setValue(renameValue(stringManipulationTrimAction.getValue(), newValueName));
					stringManipulationTrimAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof PopupTextInputAction) {
				PopupTextInputAction popupTextInputAction = (PopupTextInputAction) action;

				if (popupTextInputAction.getValue() != null && popupTextInputAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					popupTextInputAction.setValue(renameValue(popupTextInputAction.getValue(), newValueName));
					popupTextInputAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof PopupYesNoAction) {
				PopupYesNoAction popupYesNoAction = (PopupYesNoAction) action;

				if (popupYesNoAction.getValue() != null && popupYesNoAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					popupYesNoAction.setValue(renameValue(popupYesNoAction.getValue(), newValueName));
					popupYesNoAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof GetMouseLocationAction) {
				GetMouseLocationAction getMouseLocationAction = (GetMouseLocationAction) action;

				// The X and Y targets are checked separately, so a value used for both is renamed
				// in both.
				if (getMouseLocationAction.getValueX() != null && getMouseLocationAction.getValueX().getId().equalsIgnoreCase(oldValueName)) {
					getMouseLocationAction.setValueX(renameValue(getMouseLocationAction.getValueX(), newValueName));
					getMouseLocationAction.fixIntegrityValue();
					hasChangedData = true;
				}
				if (getMouseLocationAction.getValueY() != null && getMouseLocationAction.getValueY().getId().equalsIgnoreCase(oldValueName)) {
					getMouseLocationAction.setValueY(renameValue(getMouseLocationAction.getValueY(), newValueName));
					getMouseLocationAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof StringManipulationSplitAndGetAction) {
				StringManipulationSplitAndGetAction stringManipulationSplitAndGetAction = (StringManipulationSplitAndGetAction) action;

				if (stringManipulationSplitAndGetAction.getValue() != null && stringManipulationSplitAndGetAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					stringManipulationSplitAndGetAction.setValue(renameValue(stringManipulationSplitAndGetAction.getValue(), newValueName));
					stringManipulationSplitAndGetAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof LogicStateReplaceTextAction) {
				LogicStateReplaceTextAction logicStateReplaceTextAction = (LogicStateReplaceTextAction) action;

				if (logicStateReplaceTextAction.getValue() != null && logicStateReplaceTextAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					logicStateReplaceTextAction.setValue(renameValue(logicStateReplaceTextAction.getValue(), newValueName));
					logicStateReplaceTextAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof WindowGetInfoAction) {
				WindowGetInfoAction windowGetInfoAction = (WindowGetInfoAction) action;

				if (windowGetInfoAction.getValue() != null && windowGetInfoAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					windowGetInfoAction.setValue(renameValue(windowGetInfoAction.getValue(), newValueName));
					windowGetInfoAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof WindowGetInfoRawAction) {
				WindowGetInfoRawAction windowGetInfoRawAction = (WindowGetInfoRawAction) action;

				if (windowGetInfoRawAction.getValue() != null && windowGetInfoRawAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					windowGetInfoRawAction.setValue(renameValue(windowGetInfoRawAction.getValue(), newValueName));
					windowGetInfoRawAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof LogicUrlToStateAction) {
				LogicUrlToStateAction logicUrlToStateAction = (LogicUrlToStateAction) action;

				if (logicUrlToStateAction.getValue() != null && logicUrlToStateAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					logicUrlToStateAction.setValue(renameValue(logicUrlToStateAction.getValue(), newValueName));
					logicUrlToStateAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof SetCaseOfValueAction) {
				SetCaseOfValueAction setCaseOfValueAction = (SetCaseOfValueAction) action;

				if (setCaseOfValueAction.getValue() != null && setCaseOfValueAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					setCaseOfValueAction.setValue(renameValue(setCaseOfValueAction.getValue(), newValueName));
					setCaseOfValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} 
			else if (action instanceof ClipboardToValueAction) {
				ClipboardToValueAction clipboardToValueAction = (ClipboardToValueAction) action;

				if (clipboardToValueAction.getValue() != null && clipboardToValueAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					clipboardToValueAction.setValue(renameValue(clipboardToValueAction.getValue(), newValueName));
					clipboardToValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			}
			else if (action instanceof TwitchGameInfoToValue) {
				TwitchGameInfoToValue twitchGameInfoToValue = (TwitchGameInfoToValue) action;

				if (twitchGameInfoToValue.getValue() != null && twitchGameInfoToValue.getValue().getId().equalsIgnoreCase(oldValueName)) {
					twitchGameInfoToValue.setValue(renameValue(twitchGameInfoToValue.getValue(), newValueName));
					twitchGameInfoToValue.fixIntegrityValue();
					hasChangedData = true;
				}
			}
			else if (action instanceof TwitchChannelInfoToValueAction) {
				TwitchChannelInfoToValueAction twitchChannelInfoToValueAction = (TwitchChannelInfoToValueAction) action;

				if (twitchChannelInfoToValueAction.getValue() != null && twitchChannelInfoToValueAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					twitchChannelInfoToValueAction.setValue(renameValue(twitchChannelInfoToValueAction.getValue(), newValueName));
					twitchChannelInfoToValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			}
			else if (action instanceof TwitchStreamInfoToValueAction) {
				TwitchStreamInfoToValueAction twitchStreamInfoToValueAction = (TwitchStreamInfoToValueAction) action;

				if (twitchStreamInfoToValueAction.getValue() != null && twitchStreamInfoToValueAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					twitchStreamInfoToValueAction.setValue(renameValue(twitchStreamInfoToValueAction.getValue(), newValueName));
					twitchStreamInfoToValueAction.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof TwitchProfilePicUrlToValue) {
				TwitchProfilePicUrlToValue twitchProfilePicUrlToValue = (TwitchProfilePicUrlToValue) action;

				if (twitchProfilePicUrlToValue.getValue() != null && twitchProfilePicUrlToValue.getValue().getId().equalsIgnoreCase(oldValueName)) {
					twitchProfilePicUrlToValue.setValue(renameValue(twitchProfilePicUrlToValue.getValue(), newValueName));
					twitchProfilePicUrlToValue.fixIntegrityValue();
					hasChangedData = true;
				}
			} else if (action instanceof GetScreenPixelColorAction) {
				GetScreenPixelColorAction getScreenPixelColorAction = (GetScreenPixelColorAction) action;

				if (getScreenPixelColorAction.getValue() != null && getScreenPixelColorAction.getValue().getId().equalsIgnoreCase(oldValueName)) {
					getScreenPixelColorAction.setValue(renameValue(getScreenPixelColorAction.getValue(), newValueName));
					getScreenPixelColorAction.fixIntegrityValue();
					hasChangedData = true;
				}
			}
			/*
			 * MAKE SURE THIS CODE IS THE LAST ONE CHECKED!
			 */

			String oldCode = "${value:" + oldValueName + "}";
			// The token includes the closing brace, so renaming "count" to "total" turns
			// "${value:count}" into "${value:total}" and leaves "${value:counter}" alone. This
			// text match is case-sensitive, unlike the id checks above.
			String actiondata = action.toJsonString();
			if (actiondata.contains(oldCode)) {
				String newCode = "${value:" + newValueName + "}";
				actiondata = actiondata.replace(oldCode, newCode);
				// Reloading from the edited JSON applies the token change to every field that held
				// it. toJsonString runs after the typed renames, so the text already includes
				// them.
				action.fromJsonString(actiondata);
				hasChangedData = true;
			}
		}
		return hasChangedData;
	}

	/**
	 * Repoints ExecuteFlowTemplateAction entries from the flow named oldValueName to the flow
	 * named newValueName, both looked up through TemplateManager. An action whose flow id no
	 * longer resolves to any flow is also pointed at the new flow when that flow exists. Returns
	 * whether any action changed.
	 */
	public static boolean changeFlowReference(ArrayList<BaseAction> actions, String oldValueName, String newValueName) {

		boolean hasChangedData = false;

		for (BaseAction action : actions) {
			if (action instanceof ExecuteFlowTemplateAction) {
				ExecuteFlowTemplateAction flowAction = (ExecuteFlowTemplateAction) action;
				FlowTemplate flow = (TemplateManager.get().getFlowById(flowAction.getFlowId()));
				FlowTemplate flowNew = (TemplateManager.get().getFlowByName(newValueName));
				if(flow != null) {
					if(flow.getName().equalsIgnoreCase(oldValueName)) {
						flowAction.setFlowId(flowNew.getId());
						hasChangedData = true;
					}
				} else {
					if(flowNew != null) {
						flowAction.setFlowId(flowNew.getId());
						hasChangedData = true;
					}
				}
			}
		
		}
		return hasChangedData;
	}

	/**
	 * Replaces references to a flow id with a new flow id.
	 *
	 * @param actions
	 * @param key the old flow id
	 * @param value the new flow id
	 * @return
	 */
	public static boolean changeFlowId(ArrayList<BaseAction> actions, Integer key, Integer value) {

		boolean hasChangedData = false;

		for (BaseAction action : actions) {
			if (action instanceof ExecuteFlowTemplateAction) {
				ExecuteFlowTemplateAction executeFlowTemplateAction = (ExecuteFlowTemplateAction) action;
				int currentId = executeFlowTemplateAction.getFlowId();
				// key is unboxed for this comparison, so a null key throws NullPointerException.
				if (currentId == key) {
					executeFlowTemplateAction.setFlowId(value);
					hasChangedData = true;
				}
			}
		}
		return hasChangedData;
	}

	/**
	 * Find references to a certain external file and update them to the new file path.
	 *
	 * @param actions
	 * @param oldFileName
	 * @param newFilePath
	 * @return
	 */
	public static boolean changeExternalFile(ArrayList<BaseAction> actions, String oldFileName, String newFilePath) {

		// Matches by suffix of the trimmed stored path, so oldFileName "ding.wav" matches a stored
		// "/sounds/ding.wav". On a match the whole stored path is replaced by newFilePath.
		boolean hasChangedData = false;

		for (BaseAction action : actions) {
			if (action instanceof PlayAudioFileAction) {
				PlayAudioFileAction playAudioFileAction = (PlayAudioFileAction) action;
				// The audio path is trimmed without a null check, so this type needs a non-null
				// path; the types below skip a null path instead.
				String pathInAction = playAudioFileAction.getAudioFile().trim();
				if (pathInAction.endsWith(oldFileName)) {
					playAudioFileAction.setAudioFile(newFilePath);
					hasChangedData = true;
				}
			} else if (action instanceof WriteToFileAction) {
				WriteToFileAction writeToFileAction = (WriteToFileAction) action;
				if(writeToFileAction.getFilePath(null) != null) {
					String pathInAction = writeToFileAction.getFilePath(null).trim();
					if (pathInAction.endsWith(oldFileName)) {
						writeToFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof AppendToFileAction) {
				AppendToFileAction appendToFileAction = (AppendToFileAction) action;
				if(appendToFileAction.getFilePath() != null) {
					String pathInAction = appendToFileAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						appendToFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof InsertOrReplaceLineInFileAction) {
				InsertOrReplaceLineInFileAction insertOrReplaceLineInFileAction = (InsertOrReplaceLineInFileAction) action;
				if(insertOrReplaceLineInFileAction.getFilePath() != null) {
					String pathInAction = insertOrReplaceLineInFileAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						insertOrReplaceLineInFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof CreateFileAction) {
				CreateFileAction createFileAction = (CreateFileAction) action;
				if(createFileAction.getFilePath() != null) {
					String pathInAction = createFileAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						createFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			}  else if (action instanceof DeleteFileAction) {
				DeleteFileAction deleteFileAction = (DeleteFileAction) action;
				if(deleteFileAction.getFilePath(null) != null) {
					String pathInAction = deleteFileAction.getFilePath(null).trim();
					if (pathInAction.endsWith(oldFileName)) {
						deleteFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof FileContentsToStateAction) {
				FileContentsToStateAction fileContentsToStateAction = (FileContentsToStateAction) action;
				if(fileContentsToStateAction.getFilePath(null) != null) {
					String pathInAction = fileContentsToStateAction.getFilePath(null).trim();
					if (pathInAction.endsWith(oldFileName)) {
						fileContentsToStateAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof IfFileAction) {
				IfFileAction ifFileAction = (IfFileAction) action;
				if(ifFileAction.getFilePath() != null) {
					String pathInAction = ifFileAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						ifFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof UrlToFileAction) {
				UrlToFileAction urlToFileAction = (UrlToFileAction) action;
				if(urlToFileAction.getFilePath() != null) {
					String pathInAction = urlToFileAction.getFilePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						urlToFileAction.setFilePath(newFilePath);
						hasChangedData = true;
					}
				}
			} else if (action instanceof CopyImageToClipboardAction) {
				CopyImageToClipboardAction copyImageToClipboardAction = (CopyImageToClipboardAction) action;
				if (copyImageToClipboardAction.getImagePath() != null) {
					String pathInAction = copyImageToClipboardAction.getImagePath().trim();
					if (pathInAction.endsWith(oldFileName)) {
						copyImageToClipboardAction.setImagePath(newFilePath);
						hasChangedData = true;
					}
				}
			}
		}
		return hasChangedData;
	}


	/**
	 * Turns a bare page name into path form: "Main" becomes the separator plus "Main.tml", e.g.
	 * "/Main.tml" where the separator is '/'. Paths already ending in ".tml", the localized
	 * select-page option and "(Previous Page)" are returned unchanged.
	 */
	public static String migratePagePathV23ToV24(String pagepath) {
		if ((!pagepath.trim().endsWith(".tml")) &&
			!(pagepath.equalsIgnoreCase(Messages.getString("GoToPageAction.select_page_option"))) &&
			!(pagepath.equalsIgnoreCase("(Previous Page)")))
		{
			return File.separator + pagepath + ".tml";
		}
		return pagepath;
	}

	/**
	 * Strips ".tml" and any folder part, so "/Folder/Main.tml" gives "Main" and "Main.tml" gives
	 * "Main". The separator index is taken from the original path. It matches positions in the
	 * shortened string as long as ".tml" appears only after the last separator.
	 */
	public static String PagePathToPageTitle (String pagePath)
	{
		String result = pagePath.replace(".tml", "");

		int lastIndex = pagePath.lastIndexOf(File.separator);
		if (lastIndex < 0) {
			return result;
		}

		return result.substring(lastIndex + 1);
	}

	/**
	 * Looks a resource up three ways in turn: the context class loader with "." prefixed,
	 * Messages' class-relative lookup with the path as given, then System.class with "." prefixed.
	 * Returns the first stream found, or null; the caller owns the stream and must close it.
	 */
	public static InputStream getJarTextFileInputStream(String path) {
		InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("." + path);
		if (inputStream != null) {
			return inputStream;
		}

		inputStream = Messages.class.getResourceAsStream(path);
		if (inputStream != null) {
			return inputStream;
		}

		inputStream = System.class.getResourceAsStream("." + path);
		return inputStream;
	}

	public static void doHardUnsafeMemoryCleanup() {
	}

    /**
     * Restarts the application from the executable path recorded by SystemInfo. With no recorded
     * path it only shows an error popup and keeps running. Otherwise it closes platform services
     * on macOS, stops and kills plugins, launches the executable, and exits the JavaFX platform
     * and the JVM. The exit happens even if the launch failed, which is only logged.
     */
    public static void restartTouchPortal() {
        Logger.get().log("Touch Portal Updater", "Restarting Touch Portal...");

        String exePath = SystemInfo.getInstance().getJava_firewall_entry();
        Logger.get().log("Touch Portal Updater", "Exe Location: " + exePath);

        if (SystemInfo.getInstance().getJava_firewall_entry().isBlank()) {
        	TpPopup.createErrorMessageAndShow(MainStage.ref, "Could not auto restart. Please close and restart Touch Portal fully.");
        } else {
            if (OSUtils.isMacOs()) {
                PubSub.get().post(new RequestCloseServicesMsg());
            }

            Sdk.get().stopAllPlugins();
            Sdk.get().killAll();

            try {
				Logger.get().log("Touch Portal Updater", "Restarting : " + exePath);
                Runtime.getRuntime().exec(exePath);
            } catch (IOException e) {
				Logger.get().log("Touch Portal Updater", "Restarting : failed: " + e.getMessage());
            }
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * Clears a node tree before it is dropped. It recurses into nested Panes, clears ComboBox
     * handlers and items and ImageView images, then empties each Pane's child list after its
     * children are handled. Containers that are not Panes, such as Group or ScrollPane, are not
     * descended into.
     */
    public static void fullyCleanUpNodeFromMemory(Pane root) {
		for(Node n : root.getChildren()) {
			if(n instanceof Pane) {
				fullyCleanUpNodeFromMemory((Pane)n);
			} else {
				if(n instanceof ComboBox) {
					ComboBox cr = (ComboBox)n;
					cr.setOnAction(null);
					cr.getItems().clear();
				} else {
					if(n instanceof ImageView) {
						ImageView iv = (ImageView)n;
						iv.setImage(null);
					}
				}
			}
		}
		root.getChildren().clear();
	}

	/**
	 * Builds an exec argument array: prefixCommands first, then the trimmed application path, then
	 * commandline split on single spaces. Prefixes "cmd", "/c", path " app.exe " and commandline
	 * "-a -b" give ["cmd", "/c", "app.exe", "-a", "-b"]. A blank commandline adds nothing; doubled
	 * spaces produce empty elements, and quoted arguments are split at their spaces.
	 */
	public static String[] tokenizeFullPath(String applicationPath, String commandline, String... prefixCommands) {
		String[] cutCommandLine = new String[0];
		if(!commandline.trim().isEmpty()) {
			cutCommandLine = commandline.trim().split(" ");
		}

		String[] total = new String[cutCommandLine.length + 1 + prefixCommands.length];

		// Add prefix commands first
		int currentIndex = 0;
		for(currentIndex = 0; currentIndex < prefixCommands.length; currentIndex++) {
			total[currentIndex] = prefixCommands[currentIndex];
		}
		// After the prefix loop, currentIndex equals prefixCommands.length, which is the slot for
		// the application path.
		total[currentIndex] = applicationPath.trim();

		// Index i maps back to cutCommandLine[i - 1 - currentIndex], so the first token lands
		// right after the path.
		for(int i = currentIndex+1; i < total.length; i++) {
			total[i] = cutCommandLine[i-1-currentIndex];
		}

		return total;
	}

	/**
	 * Sums 2^i for every set bit, so bits {0, 2} give 5. Bit 63 makes the result negative, and
	 * bits from 64 up wrap, because 1L << i uses only the low six bits of i.
	 */
	public static long FromBitsetToLong(BitSet bits) {
		long value = 0L;
		for (int i = 0; i < bits.length(); i++) {
			value += bits.get(i) ? (1L << i) : 0L;
		}
		return value;
	}

	/**
	 * Prepends padChar until the length is reached, so ("7", "0", 3) gives "007". A
	 * multi-character padChar can overshoot: ("7", "ab", 4) gives "abab7". Text already long
	 * enough is returned unchanged. An empty padChar never ends the loop when padding is needed.
	 */
	public static String padInFront(String currentString, String padChar, int length){
		String result = currentString;
		while(result.length() < length){
			result = padChar + result;
		}
		return result;
	}

	/*
	 * Older or iOS clients expect the page title without path and '.tml' extension.
	 */
	public static String backwardsCompatiblePageTitle(String pagePath, MobileConnection m){
		// A null connection always gets the stripped title; versions below 150 and iOS clients get
		// it too, and newer clients get the path unchanged. Stripping removes every separator, not
		// only the folder part, so "/Folder/Main.tml" becomes "FolderMain".
		if(m == null){
			if(pagePath == null) {
				return pagePath;
			}
			return pagePath.replace(".tml", "").replace(File.separator, "");
		}
		int version = m.getCurrentMobileAppVersion();
		String result = pagePath;

		if(version < 150 || m.getPlatform() == MobilePlatform.IOS) {
			result = pagePath.replace(".tml", "").replace(File.separator, "");
		}

		return result;
	}

	/**
	 * Newer non-iOS clients get the text from the last separator on, separator included:
	 * "/Folder/Main.tml" gives "/Main.tml". A path whose only separator is at index 0 is left
	 * whole. Older or iOS clients get the fully stripped original, "FolderMain". m must be
	 * non-null.
	 */
	public static String backwardsCompatiblePageTitleWithoutPath(String pagePath, MobileConnection m){
		int version = m.getCurrentMobileAppVersion();
		String result = pagePath;

		int last = pagePath.lastIndexOf(File.separator);

		if(last > 0) {
			result = result.substring(last);
		}

		if(version < 150 || m.getPlatform() == MobilePlatform.IOS) {
			result = pagePath.replace(".tml", "").replace(File.separator, "");
		}

		return result;
	}

	/**
	 * Collects a FindResult for each place in actions that refers to value. Each action's JSON
	 * text is first searched for "${value:<id>" (find type 1), then typed targets and references
	 * are checked (find type 2). One action can yield two results, and GetMouseLocationAction up
	 * to three. When originFindResultType is 1, results also carry the page path, its title and
	 * cell x, y; otherwise only originName. Null actions and those without JSON are skipped.
	 */
	public static ArrayList<FindResult> findValueReferences(Value value, ArrayList<BaseAction> actions, int originFindResultType, String originName, int x, int y) {
		ArrayList<FindResult> result = new ArrayList<FindResult>();

		for (BaseAction action : actions) {
			if (action == null) {
				continue;
			}

			String actionString = action.toJsonString();
			if (actionString == null) {
				Logger.get().logWarning("Tools", "Found null action while looking for references. Skipping action...");
				continue;
			}

			if (actionString.contains("${value:" + value.getId())) {
				FindResult found = new FindResult();
				found.setFindType(1);
				found.setEntityType(1);
				found.setOriginType(originFindResultType);
				if (originFindResultType == 1) {
					found.setPagePath(originName);
					found.setOriginName(PagePathToPageTitle(originName));
					found.setGridLocation(x, y);
				} else {
					found.setOriginName(originName);
				}
				found.setEntityName(action.getTypeString());
				result.add(found);
			}

			if (action instanceof FileContentsToStateAction) {
				FileContentsToStateAction fileContentsToStateAction = (FileContentsToStateAction) action;
				if (fileContentsToStateAction.getId().equalsIgnoreCase(value.getId())) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(fileContentsToStateAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicCalculateStatesAction) {
				LogicCalculateStatesAction logicCalculateStatesAction = (LogicCalculateStatesAction) action;
				if (logicCalculateStatesAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicCalculateStatesAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicAdvancedCalculationAction) {
				LogicAdvancedCalculationAction logicAdvancedCalculationAction = (LogicAdvancedCalculationAction) action;
				if (logicAdvancedCalculationAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicAdvancedCalculationAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof HueStoreCurrentStateAction) {
				HueStoreCurrentStateAction hueStoreCurrentStateAction = (HueStoreCurrentStateAction) action;
				if (hueStoreCurrentStateAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(hueStoreCurrentStateAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof HueRestoreStateFromValueAction) {
				HueRestoreStateFromValueAction hueRestoreStateFromValueAction = (HueRestoreStateFromValueAction) action;
				if (hueRestoreStateFromValueAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(hueRestoreStateFromValueAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicIncrementCustomState) {
				LogicIncrementCustomState logicIncrementCustomState = (LogicIncrementCustomState) action;
				if (logicIncrementCustomState.getId().equalsIgnoreCase(value.getId())) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicIncrementCustomState.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicRandomizeCustomState) {
				LogicRandomizeCustomState logicRandomizeCustomState = (LogicRandomizeCustomState) action;
				if (logicRandomizeCustomState.getId().equalsIgnoreCase(value.getId())) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicRandomizeCustomState.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicSetValueAction) {
				LogicSetValueAction logicSetValueAction = (LogicSetValueAction) action;
				if (logicSetValueAction.getId().equalsIgnoreCase(value.getId())) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicSetValueAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicStateReplaceTextAction) {
				LogicStateReplaceTextAction logicStateReplaceTextAction = (LogicStateReplaceTextAction) action;
				if (logicStateReplaceTextAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicStateReplaceTextAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof WindowGetInfoAction) {
				WindowGetInfoAction windowGetInfoAction = (WindowGetInfoAction) action;
				if (windowGetInfoAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(windowGetInfoAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof WindowGetInfoRawAction) {
				WindowGetInfoRawAction windowGetInfoRawAction = (WindowGetInfoRawAction) action;
				if (windowGetInfoRawAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(windowGetInfoRawAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof LogicUrlToStateAction) {
				LogicUrlToStateAction logicUrlToStateAction = (LogicUrlToStateAction) action;
				if (logicUrlToStateAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(logicUrlToStateAction.getTypeString());
					result.add(found);
				}
			}
			else if (action instanceof ClipboardToValueAction) {
				ClipboardToValueAction clipboardToValueAction = (ClipboardToValueAction) action;
				if (clipboardToValueAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(clipboardToValueAction.getTypeString());
					result.add(found);
				}
			}
			else if (action instanceof OnStateAwarenessChangedEvent) {
				OnStateAwarenessChangedEvent onStateAwarenessChangedEvent = (OnStateAwarenessChangedEvent) action;
				if (onStateAwarenessChangedEvent.getStateId().equalsIgnoreCase(value.getId())) {
					FindResult found = new FindResult();
					found.setFindType(2);
					// State-awareness events are reported with entity type 2; every other match
					// uses 1.
					found.setEntityType(2);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(action.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationSubstringAction) {
				StringManipulationSubstringAction stringManipulationSubstringAction = (StringManipulationSubstringAction) action;
				if (stringManipulationSubstringAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationSubstringAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationGetLengthAction) {
				StringManipulationGetLengthAction stringManipulationGetLengthAction = (StringManipulationGetLengthAction) action;
				if (stringManipulationGetLengthAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationGetLengthAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationGetIndexOfAction) {
				StringManipulationGetIndexOfAction stringManipulationGetIndexOfAction = (StringManipulationGetIndexOfAction) action;
				if (stringManipulationGetIndexOfAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationGetIndexOfAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationGetLastIndexOfAction) {
				StringManipulationGetLastIndexOfAction stringManipulationGetLastIndexOfAction = (StringManipulationGetLastIndexOfAction) action;
				if (stringManipulationGetLastIndexOfAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationGetLastIndexOfAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationGetOccurencesAction) {
				StringManipulationGetOccurencesAction stringManipulationGetOccurencesAction = (StringManipulationGetOccurencesAction) action;
				if (stringManipulationGetOccurencesAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationGetOccurencesAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof NumberManipulationRoundAction) {
				NumberManipulationRoundAction numberManipulationRoundAction = (NumberManipulationRoundAction) action;
				if (numberManipulationRoundAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(numberManipulationRoundAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationTrimAction) {
				StringManipulationTrimAction stringManipulationTrimAction = (StringManipulationTrimAction) action;
				if (stringManipulationTrimAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationTrimAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof PopupTextInputAction) {
				PopupTextInputAction popupTextInputAction = (PopupTextInputAction) action;
				if (popupTextInputAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(popupTextInputAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof PopupYesNoAction) {
				PopupYesNoAction popupYesNoAction = (PopupYesNoAction) action;
				if (popupYesNoAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(popupYesNoAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof GetMouseLocationAction) {
				GetMouseLocationAction getMouseLocationAction = (GetMouseLocationAction) action;
				if (getMouseLocationAction.hasReferenceToValueIdX(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(getMouseLocationAction.getTypeString());
					result.add(found);
				}
				if (getMouseLocationAction.hasReferenceToValueIdY(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(getMouseLocationAction.getTypeString());
					result.add(found);
				}
			} else if (action instanceof StringManipulationSplitAndGetAction) {
				StringManipulationSplitAndGetAction stringManipulationSplitAndGetAction = (StringManipulationSplitAndGetAction) action;
				if (stringManipulationSplitAndGetAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(stringManipulationSplitAndGetAction.getTypeString());
					result.add(found);
				}
			}
			else if (action instanceof GetScreenPixelColorAction) {
				GetScreenPixelColorAction getScreenPixelColorAction = (GetScreenPixelColorAction) action;
				if (getScreenPixelColorAction.hasReferenceToValueId(value)) {
					FindResult found = new FindResult();
					found.setFindType(2);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(getScreenPixelColorAction.getTypeString());
					result.add(found);
				}
			}
		}
		return result;
	}

	/**
	 * Shows the import summary, listing the Pro, plugin and graphics upgrades the page needs that
	 * were not used before. It then deletes the imported file and asks whether to open the page,
	 * and Yes posts a deep link to the page path. No can show one warning. The grid-size warning
	 * appears when few pages exist or the unlimited-pages message already showed this session, and
	 * the page is not 4 by 2. Otherwise the multiple-pages warning appears above two pages.
	 */
	public static void showImportingOffboardingPopups(String titleMessage, ImportPageSummary summary, Stage parent, File selectedFile) {
		TPAlertTitleAndListIconTextOk msg = new TPAlertTitleAndListIconTextOk("Success", titleMessage, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());

		if (summary.requiresPro() && !MultiConnectionManager.get().hasBeenUsingProInThePast()) {
			msg.addLine("ic_notif_normal.png", "This Page requires the Pro Upgrade.");
		}
		if (summary.requiresPlugins()) {
			String line = Messages.getString("Page.Import.page_requires_one_or_more_plugins") +":\n\n";
			for (String id: summary.getRequiredPlugins()) {
				line += " - " + id + "\n";
			}
			msg.addLine("ic_notif_normal.png", line);
		}

		// Each upgrade id is tested with its own message, and an upgrade already used in the past
		// is not mentioned.
		if (summary.requiresGraphicsUpgrade(101) && !MultiConnectionManager.get().isUpgradeUsedInPast(101)) {
			msg.addLine("ic_notif_normal.png", "This Page requires the Edges Graphics Upgrade. Visuals may appear differently without it.");
		}
		if (summary.requiresGraphicsUpgrade(201) && !MultiConnectionManager.get().isUpgradeUsedInPast(201)) {
			msg.addLine("ic_notif_normal.png", "This Page requires the RGB Graphics Upgrade. Visuals may appear differently without it.");
		}
		if (summary.requiresGraphicsUpgrade(501) && !MultiConnectionManager.get().isUpgradeUsedInPast(501)) {
			msg.addLine("ic_notif_normal.png", "This Page requires the Retro LC Graphics Upgrade. Visuals may appear differently without it.");
		}

		msg.createAndShow(true);

		// The imported file is deleted once the alert has been shown, whatever the user answers
		// next.
		if (selectedFile != null && selectedFile.exists()) {
			selectedFile.delete();
		}

		TPAlertYesNo q = new TPAlertYesNo(Messages.getString("Page.Import.question_do_you_want_to_go_to_the_page"));
		boolean goToPage = q.showAndWaitForResult();
		if (goToPage) {
			PubSub.get().post(new DeepLink(1001, summary.getPath()));
		} else {

			TemplatePage p = PageManager.get().getPage(summary.getPath());

			if(PageManager.get().getPageCount() < 3 || UpgradePopup.hasShownMessageThisSession(1, ProUpgradeModel.getOptionIdForUnlimitedPages())) {
				if (p.getColumns() != 4 || p.getRows() != 2) {
					UpgradePopup.showWarning(3,
							ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes()).
									setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);

					/*
					 * Do NOT show the next popup!
					 */
					return;
				}
			}
			if(PageManager.get().getPageCount() > 2) {
				UpgradePopup.showWarning(3,
						ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForUnlimitedPages()).
								setDetailedMessage(Messages.getString("ProUpgrade.msg_multiple_pages_needs_pro")), false, false);
			}
		}
	}

	/**
	 * Returns true at the first action that targets or references value, using the same id and
	 * hasReferenceToValueId checks as the other helpers, with ids compared ignoring case. Unlike
	 * findValueReferences it does not search JSON text for value tokens. It does check
	 * LogicIfAction and LogicExtendedIfAction conditions.
	 */
	public static boolean hasValueConnection(ArrayList<BaseAction> actions, Value value) {
		for (BaseAction action : actions) {
			if (action instanceof FileContentsToStateAction) {
				FileContentsToStateAction fileContentsToStateAction = (FileContentsToStateAction) action;
				if (fileContentsToStateAction.getId().equalsIgnoreCase(value.getId())) {
					return true;
				}
			}
			if (action instanceof LogicIfAction) {
				LogicIfAction logicIfAction = (LogicIfAction) action;
				if (logicIfAction.getStateId().equalsIgnoreCase(value.getId())) {
					return true;
				}
			}
			if (action instanceof LogicExtendedIfAction) {
				LogicExtendedIfAction logicExtendedIfAction = (LogicExtendedIfAction) action;
				if (logicExtendedIfAction.hasValueReference(value)) {
					return true;
				}
			}
			if (action instanceof OnStateAwarenessChangedEvent) {
				OnStateAwarenessChangedEvent onStateAwarenessChanagedEvent = (OnStateAwarenessChangedEvent) action;
				if (onStateAwarenessChanagedEvent.getStateId().equalsIgnoreCase(value.getId())) {
					return true;
				}
			}
			if (action instanceof LogicCalculateStatesAction) {
				LogicCalculateStatesAction logicCalculateStatesAction = (LogicCalculateStatesAction) action;
				if (logicCalculateStatesAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof FileGetLineToValueAction) {
				FileGetLineToValueAction fileGetLineToValueAction = (FileGetLineToValueAction) action;
				if (fileGetLineToValueAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof FileLineCountAction) {
				FileLineCountAction fileLineCountAction = (FileLineCountAction) action;
				if (fileLineCountAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof LogicIncrementCustomState) {
				LogicIncrementCustomState logicIncrementCustomState = (LogicIncrementCustomState) action;
				if (logicIncrementCustomState.getId().equalsIgnoreCase(value.getId())) {
					return true;
				}
			}
			if (action instanceof LogicRandomizeCustomState) {
				LogicRandomizeCustomState logicRandomizeCustomState = (LogicRandomizeCustomState) action;
				if (logicRandomizeCustomState.getId().equalsIgnoreCase(value.getId())) {
					return true;
				}
			}
			if (action instanceof StringManipulationSubstringAction) {
				StringManipulationSubstringAction stringManipulationSubstringAction = (StringManipulationSubstringAction) action;
				if (stringManipulationSubstringAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof StringManipulationGetLengthAction) {
				StringManipulationGetLengthAction stringManipulationGetLengthAction = (StringManipulationGetLengthAction) action;
				if (stringManipulationGetLengthAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof StringManipulationGetIndexOfAction) {
				StringManipulationGetIndexOfAction stringManipulationGetIndexOfAction = (StringManipulationGetIndexOfAction) action;
				if (stringManipulationGetIndexOfAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof StringManipulationGetLastIndexOfAction) {
				StringManipulationGetLastIndexOfAction stringManipulationGetLastIndexOfAction = (StringManipulationGetLastIndexOfAction) action;
				if (stringManipulationGetLastIndexOfAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof StringManipulationGetOccurencesAction) {
				StringManipulationGetOccurencesAction stringManipulationGetOccurencesAction = (StringManipulationGetOccurencesAction) action;
				if (stringManipulationGetOccurencesAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof NumberManipulationRoundAction) {
				NumberManipulationRoundAction numberManipulationRoundAction = (NumberManipulationRoundAction) action;
				if (numberManipulationRoundAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof StringManipulationTrimAction) {
				StringManipulationTrimAction stringManipulationTrimAction = (StringManipulationTrimAction) action;
				if (stringManipulationTrimAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof PopupTextInputAction) {
				PopupTextInputAction popupTextInputAction = (PopupTextInputAction) action;
				if (popupTextInputAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof PopupYesNoAction) {
				PopupYesNoAction popupYesNoAction = (PopupYesNoAction) action;
				if (popupYesNoAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof GetMouseLocationAction) {
				GetMouseLocationAction getMouseLocationAction = (GetMouseLocationAction) action;
				if (getMouseLocationAction.hasReferenceToValueIdX(value)) {
					return true;
				}
				if (getMouseLocationAction.hasReferenceToValueIdY(value)) {
					return true;
				}
			}
			if (action instanceof StringManipulationSplitAndGetAction) {
				StringManipulationSplitAndGetAction stringManipulationSplitAndGetAction = (StringManipulationSplitAndGetAction) action;
				if (stringManipulationSplitAndGetAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof LogicSetValueAction) {
				LogicSetValueAction logicSetValueAction = (LogicSetValueAction) action;
				if (logicSetValueAction.getId().equalsIgnoreCase(value.getId())) {
					return true;
				}
			}
			if (action instanceof LogicStateReplaceTextAction) {
				LogicStateReplaceTextAction logicStateReplaceTextAction = (LogicStateReplaceTextAction) action;
				if (logicStateReplaceTextAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof WindowGetInfoAction) {
				WindowGetInfoAction windowGetInfoAction = (WindowGetInfoAction) action;
				if (windowGetInfoAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof WindowGetInfoRawAction) {
				WindowGetInfoRawAction windowGetInfoRawAction = (WindowGetInfoRawAction) action;
				if (windowGetInfoRawAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof LogicUrlToStateAction) {
				LogicUrlToStateAction logicUrlToStateAction = (LogicUrlToStateAction) action;
				if (logicUrlToStateAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof TwitchGameInfoToValue) {
				TwitchGameInfoToValue twitchGameInfoToValue = (TwitchGameInfoToValue) action;
				if (twitchGameInfoToValue.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof TwitchChannelInfoToValueAction) {
				TwitchChannelInfoToValueAction twitchChannelInfoToValueAction = (TwitchChannelInfoToValueAction) action;
				if (twitchChannelInfoToValueAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof TwitchStreamInfoToValueAction) {
				TwitchStreamInfoToValueAction twitchStreamInfoToValueAction = (TwitchStreamInfoToValueAction) action;
				if (twitchStreamInfoToValueAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
			if (action instanceof GetScreenPixelColorAction) {
				GetScreenPixelColorAction getScreenPixelColorAction = (GetScreenPixelColorAction) action;
				if (getScreenPixelColorAction.hasReferenceToValueId(value)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Moves stage to the start position computed from its size and the parent's current bounds;
	 * the stage's own size is not changed.
	 */
	public static void setStartLocationRelativeToParent(Stage stage, Stage parent, int width, int height) {
		Point p = getStartLocation(parent,width,height);
		stage.setX(p.x);
		stage.setY(p.y);
	}

	/**
	 * Reports each ExecuteFlowTemplateAction whose flow id equals flow's id as a FindResult with
	 * find type 3. Origin fields are filled the same way as in findValueReferences, and null
	 * actions are skipped.
	 */
	public static ArrayList<FindResult> findFlowReferences(FlowTemplate flow, ArrayList<BaseAction> actions, int originFindResultType, String originName, int x, int y) {
		ArrayList<FindResult> result = new ArrayList<FindResult>();
		for (BaseAction action : actions) {
			if (action == null) {
				continue;
			}
			if (action instanceof ExecuteFlowTemplateAction) {
				ExecuteFlowTemplateAction executeFlowTemplateAction = (ExecuteFlowTemplateAction) action;
				if (executeFlowTemplateAction.getFlowId() == flow.getId()) {
					FindResult found = new FindResult();
					found.setFindType(3);
					found.setEntityType(1);
					found.setOriginType(originFindResultType);
					if (originFindResultType == 1) {
						found.setPagePath(originName);
						found.setOriginName(PagePathToPageTitle(originName));
						found.setGridLocation(x, y);
					} else {
						found.setOriginName(originName);
					}
					found.setEntityName(executeFlowTemplateAction.getTypeString());
					result.add(found);
				}
			}
		}
		return result;
	}

	/**
	 * Reads every line and joins them with no separator, so "a\nb" gives "ab", then closes the
	 * reader. On an error it logs and returns the text read so far.
	 */
	public static String getStreamText(BufferedReader in) {
		String readLine = null;
		StringBuffer result = new StringBuffer();
		try (in) {
			while ((readLine = in.readLine()) != null) {
				result.append(readLine);
			}
		} catch (Exception e) {
			Logger.get().logError("HTTP Request", "Could not read HTTP return message: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns the full bounds, taskbar area included, of the first screen touching a 3x3 square at
	 * (x, y). A point on no screen makes get(0) throw IndexOutOfBoundsException.
	 */
	public static Rectangle2D getScreenBounds(int x, int y) {
		Screen screen = Screen.getScreensForRectangle(x, y, 3, 3).get(0);
		return screen.getBounds();
	}

	/**
	 * Same as getScreenBounds, using the current mouse position read through AWT's MouseInfo.
	 */
	public static Rectangle2D getScreenBoundsFromMouseLocation() {
		Screen screen = Screen.getScreensForRectangle(MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y, 3, 3).get(0);
		return screen.getBounds();
	}

	/**
	 * Pulls the stage left and up so its right edge stays within the screen under the mouse and
	 * its bottom edge stays a further 54 units above the screen's bottom. Left and top are not
	 * clamped. On a 1920x1080 screen, a 300x200 stage asked at (1800, 1000) lands at (1620, 826).
	 */
	public static void placeStageWithinScreenBoundariesAt(Stage stage, double x, double y, int width, int height) {

		Rectangle2D bounds = getScreenBoundsFromMouseLocation();

		double posX = Math.min(x, bounds.getMaxX() - width),
				posY = Math.min(y, bounds.getMaxY() - 54 - height);

		stage.setX(posX);
		stage.setY(posY);
	}

	/**
	 * Null or blank names become "Folder name 01", and ".." becomes "Folder ..". Otherwise
	 * backslash, slash, comma and colon become '_', so "a/b:c" gives "a_b_c". All other
	 * characters, including a single ".", pass through.
	 */
	public static String makeFolderNameSafe(String name) {
		if (name == null || name.isBlank()) {
			return "Folder name 01";
		} else {

			if(name.trim().equalsIgnoreCase("..")) {
				return "Folder ..";
			}

			return name.replace("\\", "_")
					.replace("/", "_").replace(",", "_").replace(":", "_");
		}
	}

	/**
	 * Normalises a number to use '.' as the decimal mark. When both marks appear and the comma
	 * comes last, periods are treated as grouping and dropped, so "1.234,56" gives "1234.56". With
	 * a comma but no period, commas become periods, so "3,5" gives "3.5". Text without a comma is
	 * returned unchanged.
	 */
	public static String enforcePeriodNumber(String result) {
		if (result.contains(",")) {
			if (result.contains(".")) {
				int periodPosition = result.lastIndexOf(".");
				int commaPosition = result.lastIndexOf(",");

				if (commaPosition > periodPosition) {
					return result.replace(".", "").replace(",", ".");
				} else {
					return result.replace(",", "");
				}
			} else {
				return result.replace(",", ".");
			}
		}

		return result;
	}

	/**
	 * Returns the TouchButtonStage showing node, or null when its window is absent or another
	 * type. node must already be in a scene, otherwise getScene() is null and this throws.
	 */
	public static TouchButtonStage getTouchButtonStageFromNode(Node node) {
		if (node.getScene().getWindow() != null && node.getScene().getWindow() instanceof TouchButtonStage) {
			return (TouchButtonStage) node.getScene().getWindow();
		}
		return null;
	}

	/**
	 * Linear search returning the first pair with the key, or null.
	 */
	public static IntStringPair getIntString(int key, ArrayList<IntStringPair> options) {
		for (IntStringPair p : options) {
			if (p.getKey() == key) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Positions a stage select, and bounds it to the screen.
	 * Put it below the node by default, but if that goes off the screen
	 * align its bottom with the bottom of the screen instead.
	 * @param select - the stage to place
	 * @param w - Width
	 * @param h - Height
	 * @param node
	 */
	public static void setLocationStageInScreen(Stage select, int w, int h, Node node) {
		// The node's local bounds are converted to screen coordinates, and the screen is chosen
		// from the mouse position given by MouseUtils. The stage's x always follows the node's
		// left edge.
		Bounds localBounds = node.getBoundsInLocal();
		Bounds onScreenBounds = node.localToScreen(localBounds);

		Screen screen = Screen.getScreensForRectangle(MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect(), 3, 3)
				.get(0);

		Rectangle2D bounds = screen.getVisualBounds();

		// On a screen whose visual area ends at 1040, a 300-high stage under a node ending at 800
		// would reach 1100, so it is placed at 740 instead.
		if (bounds.getMaxY() - h < onScreenBounds.getMaxY()) {
			select.setX(onScreenBounds.getMinX());
			select.setY(bounds.getMaxY() - h);
		} else {
			select.setX(onScreenBounds.getMinX());
			select.setY(onScreenBounds.getMaxY());
		}
	}

	/**
	 * 52 returns the shared constant. Other counts build a fresh string of that many spaces, and
	 * zero or a negative count gives an empty string.
	 */
	public static String getSpaces(int val) {

		if (val == 52) {
			return spaces52;
		}

		String spaces = "";

		for (int i = 0; i < val; i++) {
			spaces += " ";
		}

		return spaces;
	}

	/**
	 * Runs runnable on the FX thread and waits for it. On the FX thread it runs directly, because
	 * queueing and then blocking on get would wait on the very thread that must run it. Elsewhere
	 * a FutureTask is queued and get() blocks until it finishes. Any exception, including one from
	 * runnable, is printed and not passed on.
	 */
	public static void runAndWait(Runnable runnable) {
		try {
			if (Platform.isFxApplicationThread()) {
				runnable.run();
			} else {
				FutureTask<Object> futureTask = new FutureTask<>(runnable, null);
				Platform.runLater(futureTask);
				futureTask.get();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of the first pair whose key equals key ignoring case, or null. A null
	 * value stored under the key looks the same as no match.
	 */
	public static Object getFromPair(String key, ArrayList<Pair<String, Object>> params) {

		for (Pair<String, Object> item : params) {
			if (item.getKey().equalsIgnoreCase(key)) {
				return item.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the FlowEditorStage showing node, or null for other windows; node must already be in
	 * a scene.
	 */
	public static FlowEditorStage getFlowEditorStageFromNode(Node node) {

		if (node.getScene().getWindow() != null && node.getScene().getWindow() instanceof FlowEditorStage) {
			return (FlowEditorStage) node.getScene().getWindow();
		}
		return null;
	}

	/**
	 * Returns the Stage showing node, or null when its window is missing or not a Stage; node must
	 * already be in a scene.
	 */
	public static Stage getParentStageFromNode(Node node) {
		if (node.getScene().getWindow() != null && node.getScene().getWindow() instanceof Stage) {
			return (Stage) node.getScene().getWindow();
		}
		return null;
	}

	/**
	 * Like getParentStageFromNode, but falls back to the main stage reference instead of null.
	 */
	public static Stage getParentStageFromNodeOrMain(Node node) {

		if (node.getScene().getWindow() != null && node.getScene().getWindow() instanceof Stage) {
			return (Stage) node.getScene().getWindow();
		}
		return MainStage.ref;
	}

	/**
	 * Copies the character at origin to destination and removes the original. Inserting first
	 * shifts the original one place right when destination is at or before origin, hence origin +
	 * 1 is deleted. "abcd" with destination 0 and origin 2 gives "cabd".
	 */
	private static String moveChar(String str, int destination, int origin) {
	    StringBuilder sb = new StringBuilder(str);

	    sb.insert(destination, str.charAt(origin));
	    sb.delete(origin + 1, origin + 2);

	    return sb.toString();
	}

	/**
	 * Assembles a fixed string from constants through a set sequence of StringBuilder appends,
	 * inserts, replacements and deletions. It then removes one substring and moves a character
	 * with moveChar. The result depends on no input, so every step and its order are part of the
	 * value; changing any one changes what callers receive.
	 */
	public static String getTheThing() {

		StringBuilder builder = new StringBuilder();

		builder.append(Character.toChars(86));
		builder.append((""+"COPY_FILE_CLIPBOARD".charAt(3)).toLowerCase());
		builder.append("WriteQueue");
		builder.append(builder.length()-9);
		builder.insert(builder.length()-1, "J");

		builder.replace(3, 7, "?o");

		builder.append("!show");
		builder.replace(builder.length()-3, builder.length(), Integer.toHexString(231).toUpperCase());

		builder.append("!show");
		builder.insert(builder.length()-3, "67");
		builder.delete(builder.length()-2, builder.length());

		builder.append("0");

		for(int i = 114; i < 117; i++){
			if(115 == i){
				builder.append("S");
				continue;
			}

			builder.append(Character.toChars(i));
		}

		builder.insert(builder.length()-2, "Z");

		return moveChar(builder.toString().replace("ueue", ""), builder.length()-3-4, builder.length()-1-4);
	}

	/**
	 * Prints the calling method's class and name. Index 0 of the stack trace is getStackTrace and
	 * 1 is debug, so 2 is the caller. With showFullTrace, the stack from index 1 on goes to
	 * standard error, one frame per line.
	 */
	public static void debug(boolean showFullTrace) {

		String method = Thread.currentThread().getStackTrace()[2].getMethodName();
		String className = Thread.currentThread().getStackTrace()[2].getClassName();

		System.out.println(" -> "+ className + " -> " + method + "() ");

		if(showFullTrace) {
			for(int i = 1; i < Thread.currentThread().getStackTrace().length; i++) {
			System.err.println("    "+ Thread.currentThread().getStackTrace()[i].getClassName() +  " [ " + i + " ] "+ Thread.currentThread().getStackTrace()[i].getMethodName());
			}
		}
	}

	/**
	 * Collects the image file names used by ChangeButtonVisualsAction entries for which
	 * hasChange(2) is true. Each file name is followed by its latest altered copy when one exists.
	 */
	public static ArrayList<String> findRelatedImageFilenamesFrom(ArrayList<BaseAction> actions) {
		ArrayList<String> result = new ArrayList<String>();
		for (BaseAction action : actions) {
			if (action instanceof ChangeButtonVisualsAction) {
				ChangeButtonVisualsAction changeButtonVisualsAction = (ChangeButtonVisualsAction) action;
				if (changeButtonVisualsAction.hasChange(2)) {
					String file = changeButtonVisualsAction.getFilename();
					result.add(file);

					String latestAlteredImage = getLatestAlteredImage(file);
					// An empty name means no versioned copy was found, so nothing extra is added.
					if (!latestAlteredImage.isBlank()) {
						result.add(latestAlteredImage);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Lists altered copies of an icon in the icons folder with the glob "ia_<name>_v*.png", where
	 * ".png" is removed from the name; "star.png" finds "ia_star_v003.png". If none exist, an
	 * unversioned "ia_star.png" is returned when present. Only file names are returned, in
	 * directory order, and a listing error is printed.
	 */
	public static ArrayList<String> findAlteredImages(String filename) {
		ArrayList<String> result = new ArrayList<String>();
    	Path directory = Paths.get(Api.getIconsDir());
        String wildcardPattern = "ia_" + filename.replace(".png","") + "_v*.png";
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, wildcardPattern)) {
            for (Path file : stream) {
                System.out.println("File exists: " + file.getFileName());
                result.add(file.getFileName().toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result.isEmpty()) {
        	File f = new File(Api.getIconsDir() + File.separator + "ia_" + filename);
            if (f.exists()) {
            	System.out.println("No altered Images found. Using old - " + f.getAbsoluteFile().getName());
                result.add(f.getAbsoluteFile().getName());
            }
        }
		return result;
	}

	/**
	 * Returns the highest version number among the altered copies, or -1 when none parse. Each
	 * name loses ".png" and is split on "_v", so "ia_star_v003.png" gives "ia_star" and "003",
	 * hence 3. Names without "_v", such as the unversioned fallback, or with more than one "_v"
	 * are skipped. Non-numeric versions are printed and skipped.
	 */
	public static int getLatestAlteredImageCounter(String filename) {
		ArrayList<String> images = findAlteredImages(filename);
		int currentHighest = -1;
        if (images.size() > 0) {
        	for (String img: images) {
            	String[] parts = img.replace(".png", "").split("_v");
            	if (parts.length == 2) {
            		String cntRaw = parts[1];
            		try {
            			int cnt = Integer.parseInt(cntRaw);
            			if (currentHighest < cnt) {
            				currentHighest = cnt;
            			}
            		} catch (Exception e) {
						e.printStackTrace();
					}
            	}
            }
        	return currentHighest;
        }
        return currentHighest;
	}

	/**
	 * Rebuilds the file name of the highest version, with the counter formatted by
	 * StringUtils.prefix. Returns an empty string when there is none; version 0 counts as none,
	 * because only counters above zero are used.
	 */
	public static String getLatestAlteredImage(String filename) {
		int latestCounter = getLatestAlteredImageCounter(filename);
		if (latestCounter > 0) {
        	return  "ia_" + filename.replace(".png","") + "_v" + StringUtils.prefix("0",3,latestCounter+"") + ".png";
		}
		return "";
	}

	/**
	 * Gives the name for the next version: the highest counter plus one, formatted like
	 * getLatestAlteredImage. With no copies the counter goes from -1 to 0, and the fallback
	 * "ia_star_v001.png" is returned for "star.png".
	 */
	public static String getNewAlteredImageFilename(String filename) {
		int latestCounter = getLatestAlteredImageCounter(filename);
		latestCounter++;
		if (latestCounter > 0) {
        	return  "ia_" + filename.replace(".png","") + "_v" + StringUtils.prefix("0",3,latestCounter+"") + ".png";
		}
		return "ia_" + filename.replace(".png","_v001.png");
	}

	/**
	 * Walks up the parent chain until it meets an ActionsTableView, returning null if the root is
	 * reached first.
	 */
	public static ActionsTableView getParentActionListView(Node node) {
		Node parent = node.getParent();
		if (parent == null) {
			return null;
		}
		if (parent instanceof ActionsTableView) {
			return (ActionsTableView) parent;
		}
		return getParentActionListView(parent);
	}

	/**
	 * Adds one menu group for a plugin event that declares local states, owned by the plugin found
	 * by plugin id or, failing that, by event id. Each local state becomes a DynamicVar usable in
	 * text but not in events. Array objects get the code "$local2{<id>{}}" and others
	 * "$local{<id>}"; a missing id puts "error" into the code. Events without local states add
	 * nothing.
	 */
	private static void processPluginEventForLocalStateMenu (PluginEvent action, ArrayList<DynamicGroup> localEventsGroup) {
		PluginEvent event = action;
		if (event.getLocalStates().length() > 0) {
			DynamicGroup parent = new DynamicGroup(event.getName());

			Plugin tmpPlugin = Sdk.get().getPluginById(event.getPluginId());
			if (tmpPlugin == null) {
				tmpPlugin = Sdk.get().getPluginByEventId(event.getId());
			}

			if (tmpPlugin != null) {
				parent.setPluginOwner(tmpPlugin.getName());
				parent.setPluginOwnerId(tmpPlugin.getId());
			}

			for (int i = 0; i < event.getLocalStates().length(); i++) {
				JSONObject ls = event.getLocalStates().getJSONObject(i);

				boolean isArrayObject = ls.optBoolean("isArrayObject", false);

				DynamicVar dynVar = new DynamicVar();
				dynVar.setId(ls.optString("id"));
				dynVar.setName(ls.optString("name"));

				if (isArrayObject) {
					dynVar.setCode("$local2{"+ls.optString("id","error")+"{}}");
				} else {
					dynVar.setCode("$local{"+ls.optString("id","error")+"}");
				}
				dynVar.setType(0);
				dynVar.setChoices(new ArrayList<>());
				dynVar.setChoiceClass(null);
				dynVar.setFormatter(new SimpleDynamicVarStringStateFormatter(dynVar.getCode(), dynVar.getId()));
				dynVar.setUseInText(true);
				dynVar.setUseInEvent(false);

				parent.add(dynVar);
			}

			localEventsGroup.add(parent);
		}
	}

	/**
	 * Builds local-state menus for node: one group per plugin event in the action list containing
	 * node. It adds one for the flow editor's selected event when node sits in a FlowEditorStage.
	 * The list is empty when neither applies.
	 */
	public static ArrayList<DynamicGroup> getPluginEventLocalStatesMenus(Node node) {
		ActionsTableView atv = getParentActionListView(node);

		ArrayList<DynamicGroup> localEventsGroup = new ArrayList<DynamicGroup>();
		if (atv != null) {
			for (BaseAction action : atv.getActions()) {
				if (!action.isEvent()) {
					continue;
				}
				if (action instanceof PluginEvent) {
					processPluginEventForLocalStateMenu((PluginEvent) action, localEventsGroup);
				}
			}
		}

		Stage stage = getParentStageFromNode(node);
		if (stage != null && stage instanceof FlowEditorStage) {
			FlowEditorStage flowEditorStage = (FlowEditorStage) stage;

			BaseAction mainEvent = flowEditorStage.getSelectedEvent();
			if (mainEvent != null && mainEvent.isEvent() && mainEvent instanceof PluginEvent) {
				processPluginEventForLocalStateMenu((PluginEvent) mainEvent, localEventsGroup);
			}
		}

		return localEventsGroup;
	}

	/**
	 * Returns the local-state JSON whose array-object code "$local2{<id>{}}" equals text ignoring
	 * case, searching plugin events in the action list containing node. Plain "$local{...}" codes
	 * never match here. Returns null when nothing matches or node is in no action list.
	 */
	public static JSONObject getPluginEventFrom(Node node, String text) {
		ActionsTableView atv = getParentActionListView(node);

		if (atv != null) {
			for (BaseAction action : atv.getActions()) {
				if (!action.isEvent()) {
					continue;
				}
				if (action instanceof PluginEvent) {
					PluginEvent event = (PluginEvent)action;
					if (event.getLocalStates().length() > 0) {

						for (int i = 0; i < event.getLocalStates().length(); i++) {
							JSONObject ls = event.getLocalStates().getJSONObject(i);
							if (("$local2{"+ls.optString("id","error")+"{}}").equalsIgnoreCase(text)) {
								return ls;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Hashes the UTF-8 bytes of key with SHA-256 and returns 64 lower-case hex digits, two for
	 * each of the digest's 32 bytes.
	 */
	public static String hashStringTo64(String key) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encodedHash = digest.digest(
          key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexString = new StringBuilder(2 * encodedHash.length);
        for (byte b : encodedHash) {
            // Masking with 0xff keeps negative bytes positive, so -1 prints "ff" rather than
            // "ffffffff". A value below 0x10 gets a leading zero below, so 0x0a prints "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
	}

	/**
	 * Returns the first executable that exists among the fixed Program Files (x86) path,
	 * appBasePath and user.dir. When none exists, the fixed path is returned anyway, so the result
	 * may name a missing file.
	 */
	public static String getValidApplicationExe() {
		String exe = "C:\\Program Files (x86)\\Touch Portal\\TouchPortal.exe";
		if(new File(exe).exists()) {
			return exe;
		}
		exe = MainJavaFXApp.appBasePath + File.separator + "TouchPortal.exe";
		if(new File(exe).exists()) {
			return exe;
		}
		exe = System.getProperty("user.dir")+"\\TouchPortal.exe";
		if(new File(exe).exists()) {
			return exe;
		}

		exe = "C:\\Program Files (x86)\\Touch Portal\\TouchPortal.exe";
		return exe;
	}
}
