/*
 * Loads the premade button catalogue from a local JSON file into a tree of
 * PremadeControlStructureModel nodes, keeps it in a lazily created singleton, and serves it as
 * JavaFX menus, tree items and id lookups. Local file versions are compared with the remote
 * versions passed to setRemoteVersionInfo, and an update notification is raised whenever a local
 * copy is older. Category and button icons that are missing from the cache folder are fetched on
 * background threads, and each one posts a PubSub message when it arrives. Building any model node
 * calls get() again, so the singleton must exist before load() runs.
 */
package app.core.premadecontrols;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.api.actions.msg.OnPremadeControlsIconReceivedMsg;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.FileUtil;
import app.utils.ImageUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class PremadeControlManager {

	public static int PREMADE_CONTROL_TYPE_EMPTY_BUTTON = 1;
	public static int PREMADE_CONTROL_TYPE_BUTTONS = 2;
	public static int PREMADE_CONTROL_TYPE_SLIDERS = 3;

	/**
	 * Guards load() so that a call made while another load is running returns at once instead of
	 * building a second tree.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);

	private static volatile PremadeControlManager instance = null;
	private ArrayList<PremadeControlStructureModel> premadeControls = new ArrayList<PremadeControlStructureModel>();

	/**
	 * A version of -1 means no local buttons file has been read yet, and 0 means the file was
	 * missing or unreadable. Any higher value comes from the file's "version" field, which
	 * defaults to 1.
	 */
	private int versionButtonsLocal = -1; // never loaded anything yet
	private int versionSlidersLocal = 0; // no sliders available (yet)
	/**
	 * Remote versions stay -1 until setRemoteVersionInfo supplies them, and while either one is
	 * -1, needsUpdate reports false.
	 */
	private int versionButtonsRemote = -1;
	private int versionSlidersRemote = -1;

	/**
	 * Tree roots read by getTreeStructure, doesIdExist and getById; modelsButtons stays null when
	 * the buttons file cannot be read.
	 */
	private PremadeControlStructureModel modelsEmptyButton;
	private PremadeControlStructureModel modelsButtons;
	private PremadeControlStructureModel modelsSliders;

	private PremadeControlManager() {
		PubSub.get().register(this);
	}

	/**
	 * Creates the singleton lazily and then loads it outside the lock. The instance is stored
	 * before load() because every model constructor calls get() again, and that inner call must
	 * see a non-null instance and return without loading, or creation would recurse. Callers can
	 * receive the instance while its first load is still running.
	 */
	public static PremadeControlManager get() {
		if (instance == null) {
			synchronized (PremadeControlManager.class) {
				if (instance == null) {
					instance = new PremadeControlManager();
				}
			}
			if (instance != null) {
				instance.load();
			}
		}
		return instance;
	}

	/**
	 * Builds the standalone empty-button root and the buttons tree. It then inserts another fresh
	 * empty styled button as the first entry of the first top-level category, so that category
	 * lists it ahead of the file's buttons. Nothing is inserted when the buttons file gave no tree
	 * or no categories. The buttons tree is then kept in premadeControls for getMenus.
	 */
	public void load() {
		if (isLoading.compareAndSet(false, true)) {
			modelsEmptyButton = createPremadeControlsEmptyButton();
			modelsButtons = createPremadeControlsButtons();
			if (modelsButtons != null && modelsButtons.getChildCount() > 0) {
				modelsButtons.getChild(0).addChild(createPremadeControlsEmptyButton(), 0);
			}
			premadeControls.clear();
			premadeControls.add(modelsButtons);
			isLoading.set(false);
		}
	}

	/**
	 * Leaf whose template is a default TouchObject titled "Title", serialised with toJson(false,
	 * false), and whose name comes from the message bundle.
	 */
	private PremadeControlStructureModel createPremadeControlsEmptyButton() {
		PremadeControlStructureModel premadeControl = new PremadeControlStructureModel();
		premadeControl.setFolder(false);
		premadeControl.setName(Messages.getString("PremadeControls.label_empty_styled_button"));

		TouchObject obj = new TouchObject();
		obj.setTitle("Title");

		premadeControl.setTemplate(obj.toJson(false, false));
		return premadeControl;
	}

	/**
	 * Reads the named file as UTF-8 and parses it into a tree. The file's "version" (1 when
	 * absent) becomes the local buttons version when the name contains premade_buttons.json and
	 * the local sliders version otherwise, and an update notice is raised at once if that version
	 * is now behind the remote one. Returns null, after logging, when the file is missing,
	 * unreadable or not valid JSON.
	 */
	public PremadeControlStructureModel createPremadeControlsFromFile(String filename) {
		File generalButtonsFile = Api.getPremadeButtonsFile(filename);

		if (generalButtonsFile != null && generalButtonsFile.exists()) {
			try {
				String fileContent = FileUtil.readFile(generalButtonsFile.getAbsolutePath(), Charset.forName("UTF-8"));
				try {
					JSONObject json = new JSONObject(fileContent);
					if (json == null) {
						return null;
					}

					int version = json.optInt("version", 1);
					if (filename.contains("premade_buttons.json")) {
						this.versionButtonsLocal = version;
					} else {
						this.versionSlidersLocal = version;
					}
					if (this.needsUpdate()) {
						notifyNewPremadeControlsAvailable(this.versionButtonsRemote);
					}
					return createPremadeControlsFromJson(json);
				} catch (Exception e) {
					Logger.get().logError("Premade Controls", "Premade controls JSON file seems corrupted: " + filename);
				}
			} catch (IOException e) {
				Logger.get().logError("Premade Controls", "Could not parse the premade controls");
			}
		} else {
			Logger.get().logError("Premade Controls", "Could not load file: " + filename);
		}
		return null;
	}

	/**
	 * On failure the local buttons version is set to 0, so any known remote version compares as
	 * newer and triggers a notice carrying the remote buttons version.
	 */
	public PremadeControlStructureModel createPremadeControlsButtons() {
		PremadeControlStructureModel buttonsModel = createPremadeControlsFromFile("premade_buttons.json");
		if (buttonsModel == null) {
			this.versionButtonsLocal = 0;
			if (this.needsUpdate()) {
				notifyNewPremadeControlsAvailable(this.versionButtonsRemote);
			}
		}
		return buttonsModel;
	}

	/**
	 * Works the same way as the buttons loader, but on failure the notice carries the remote
	 * sliders version.
	 */
	public PremadeControlStructureModel createPremadeControlsSliders() {
		PremadeControlStructureModel slidersModel = createPremadeControlsFromFile("premade_sliders.json");
		if (slidersModel == null) {
			this.versionSlidersLocal = 0;
			if (this.needsUpdate()) {
				notifyNewPremadeControlsAvailable(this.versionSlidersRemote);
			}
		}
		return slidersModel;
	}

	/**
	 * Builds one top-level menu entry per non-null entry in premadeControls, and folder nodes turn
	 * into sub-menus recursively.
	 */
	public ArrayList<MenuItem> getMenus(GridLocation loc) {
		ArrayList<MenuItem> result = new ArrayList<MenuItem>();
		for (PremadeControlStructureModel model : this.premadeControls) {
			if (model != null) {
				result.add(model.getMenu(loc));
			}
		}
		return result;
	}

	/**
	 * Returns the localised variant of key when present, otherwise the plain key, otherwise an
	 * empty string. For key "name" with preference language "de-DE", Locale gives "de", so
	 * "name_de" is used when the object has it and "name" otherwise.
	 */
	private static String getTranslatedNameFromJson(JSONObject json, String key) {
		String result = json.optString(key, "");

		String currentLanguage = Pref.get().getLanguage();
		Locale locale = Locale.forLanguageTag(currentLanguage);

		String languageKey = key + "_" + locale.getLanguage().toLowerCase();
		if (json.has(languageKey)) {
			result = json.getString(languageKey);
		}
		return result;
	}

	/**
	 * Converts one JSON node into a model. An object with both "list" and "name" becomes a folder
	 * whose list entries become children, and one with only "name" becomes a single button.
	 * Anything else yields a nameless, non-folder model.
	 */
	public static PremadeControlStructureModel createPremadeControlsFromJson(JSONObject json) {
		PremadeControlStructureModel model = new PremadeControlStructureModel();

		if (json.has("list") && json.has("name")) {
			model.setFolder(true);
			model.setName(getTranslatedNameFromJson(json, "name"));

			String filenameCatIcon = json.optString("icon", "");
			model.setIconfile(filenameCatIcon);
			// Only icons absent from the cache folder are downloaded. The thread runs
			// independently, so this method returns without waiting, and a successful download
			// posts OnPremadeControlsIconReceivedMsg.
			if (!filenameCatIcon.isBlank()) {
				File f = new File(Api.getCachePlugAndPlayIconsFolder() + File.separator + filenameCatIcon);
				if (!f.exists()) {
					Thread t = new Thread(() -> {
						new File(Api.getCachePlugAndPlayIconsFolder()).mkdirs();
						if (ImageUtils.imageUrlToFile(
								MainJavaFXApp.touchPortalUrl + "/images/pmc/" + filenameCatIcon, f)) {
							PubSub.get().post(new OnPremadeControlsIconReceivedMsg());
						}
					});
					t.start();
				}
			}

			JSONArray array = json.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				// Null entries are skipped so that one empty slot does not stop the rest of the
				// list.
				if (array.isNull(i) || array.getJSONObject(i) == null) {
					continue;
				}
				JSONObject item = array.getJSONObject(i);
				// Entries with their own "list" recurse. One that has "list" but no "name" comes
				// back as a blank non-folder model and is still added.
				if (item.has("list")) {
					PremadeControlStructureModel child = PremadeControlManager.createPremadeControlsFromJson(item);
					if (child != null) {
						model.addChild(child);
					}
				} else {
					// Builds a leaf button from the entry's name, optional localised "done"
					// message, template JSON and replacement placeholders.
					PremadeControlStructureModel premadeControl = new PremadeControlStructureModel();
					premadeControl.setFolder(false);
					premadeControl.setName(getTranslatedNameFromJson(item, "name"));

					if (item.has("messages")) {
						JSONObject msgJson = item.getJSONObject("messages");
						if (msgJson.has("done")) {
							premadeControl.setMsgDone(getTranslatedNameFromJson(msgJson, "done"));
						}
					}

					JSONObject template = item.optJSONObject("template");
					if (template != null) {
						premadeControl.setTemplate(template);
					}

					// Each replacement is parsed in its own try, so a malformed entry is logged
					// and skipped while the rest are kept. A missing "code" becomes the literal
					// "$error$", and a missing "type" becomes an empty string.
					if (item.has("replacements")) {
						JSONArray replacementsArray = item.getJSONArray("replacements");
						for (int j = 0; j < replacementsArray.length(); j++) {
							try {
								JSONObject r = replacementsArray.getJSONObject(j);
								String code = r.optString("code", "$error$");
								String type = r.optString("type", "");
								String title = getTranslatedNameFromJson(r, "title");
								String desc = getTranslatedNameFromJson(r, "description");

								PremadeControlItemReplacement replacement = new PremadeControlItemReplacement(code,
										type, title, desc);
								// Optional fields are copied only when present, leaving whatever
								// the constructor set otherwise.
								if (r.has("value")) {
									replacement.setUserValue(r.optString("value"));
								}
								if (r.has("data")) {
									replacement.setData(r.optString("data"));
								}
								if (r.has("external_link")) {
									replacement.setLink(r.optString("external_link"));
								}
								premadeControl.addReplacement(replacement);
							} catch (Exception e) {
								Logger.get().logError("Premade Controls",
										"Could not parse the replacement parts of premade button. " + e.getMessage());
							}
						}
					}

					// Uses the same cached-icon fetch as for folders.
					String filename = item.optString("icon", "");
					premadeControl.setIconfile(filename);
					if (!filename.isBlank()) {
						File f = new File(Api.getCachePlugAndPlayIconsFolder() + File.separator + filename);
						if (!f.exists()) {
							Thread t = new Thread(() -> {
								new File(Api.getCachePlugAndPlayIconsFolder()).mkdirs();
								if (ImageUtils
										.imageUrlToFile(MainJavaFXApp.touchPortalUrl + "/images/pmc/" + filename, f)) {
									PubSub.get().post(new OnPremadeControlsIconReceivedMsg());
								}
							});
							t.start();
							// Pauses 50 ms on the parsing thread after starting each download,
							// which spaces the requests out. A file with 20 uncached button icons
							// therefore takes about one extra second to load.
							Tools.sleep(50L); // short pause after starting each icon download
						}
					}

					model.addChild(premadeControl);
				}
			}

			return model;
		} else if (json.has("name")) {
			// this is a button
			String name = getTranslatedNameFromJson(json, "name");
			// A top-level object with "name" but no "list" becomes a single button, and unlike
			// list entries it gets no replacements or icon here.
			model.setFolder(false);
			model.setName(name);

			if (json.has("messages")) {
				JSONObject msgJson = json.getJSONObject("messages");
				if (msgJson.has("done")) {
					model.setMsgDone(getTranslatedNameFromJson(msgJson, "done"));
				}
			}

			JSONObject template = json.optJSONObject("template");
			if (template != null) {
				model.setTemplate(template);
			}
		}

		return model;
	}

	/**
	 * Raises nothing for version 0.
	 */
	public static void notifyNewPremadeControlsAvailable(int newVersion) {
		if (newVersion == 0) {
			return;
		}

		Date today = new Date();

		Notification notification = new Notification();
		// The id joins Date.getDay(), the weekday from 0 to 6, with the version. For example,
		// Tuesday with version 7 gives PREMADE_CONTROLS_AVAILABLE_27, so the same version yields a
		// different id on each weekday.
		notification.setId("PREMADE_CONTROLS_AVAILABLE_" + today.getDay() + newVersion);
		notification.setTitle(Messages.getString("PremadeControls.title_available") + " (v" + newVersion + ")");
		notification.setMessage(Messages.getString("PremadeControls.body_available"));
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(false);
		notification.setOriginId("TP");
		notification
				.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("General.update"))
						.type(70).build());

		NotificationManager.get().addNotification(notification);
	}

	/**
	 * Stores the reported versions and, when either local copy is older, raises a notice carrying
	 * the remote buttons version.
	 */
	public void setRemoteVersionInfo(int buttonVersion, int sliderVersion) {
		this.versionButtonsRemote = buttonVersion;
		this.versionSlidersRemote = sliderVersion;

		if (this.needsUpdate()) {
			notifyNewPremadeControlsAvailable(this.versionButtonsRemote);
		}
	}

	/**
	 * Returns false until both remote versions are known, then true if either local version is
	 * lower. For example, local buttons 3 against remote 4 gives true, and a local value of -1
	 * before any file read also compares lower.
	 */
	private boolean needsUpdate() {
		if (this.versionButtonsRemote == -1 || this.versionSlidersRemote == -1) {
			return false;
		}
		if (this.versionButtonsLocal < this.versionButtonsRemote) {
			return true;
		}
		if (this.versionSlidersLocal < this.versionSlidersRemote) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 before any read and 0 after a failed read.
	 */
	public int getCurrentVersionButtons() {
		return this.versionButtonsLocal;
	}

	public int getCurrentVersionSliders() {
		return this.versionSlidersLocal;
	}

	/**
	 * Returns tree items for the children of the chosen root, not the root itself. A null buttons
	 * or sliders root gives an empty list, while EMPTY_BUTTON relies on load() having run.
	 */
	public ArrayList<TreeItem<PremadeControlStructureModel>> getTreeStructure(PremadeControlTypeEnum type,
			String searchKey) {
		ArrayList<TreeItem<PremadeControlStructureModel>> result = new ArrayList<TreeItem<PremadeControlStructureModel>>();
		switch (type) {
			case EMPTY_BUTTON:
				result.addAll(modelsEmptyButton.getTreeStructure(searchKey, false));
				break;
			case BUTTONS:
				if (this.modelsButtons != null) {
					result.addAll(this.modelsButtons.getTreeStructure(searchKey, false));
				}
				break;
			case SLIDERS:
				if (this.modelsSliders != null) {
					result.addAll(this.modelsSliders.getTreeStructure(searchKey, false));
				}
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Searches only the buttons tree and returns false while it is null. That is the case during
	 * the first load, so ids created then are accepted without a collision check.
	 */
	public boolean doesIdExist(int id) {
		if (this.modelsButtons == null) {
			return false;
		}

		if (this.modelsButtons.hasId(id)) {
			return true;
		}

		return false;
	}

	/**
	 * Delegates to a depth-first search of the buttons tree and returns null when no node has the
	 * id.
	 */
	public PremadeControlStructureModel getById(int id) {
		if (this.modelsButtons == null) {
			return null;
		}
		return this.modelsButtons.getById(id);
	}

}
