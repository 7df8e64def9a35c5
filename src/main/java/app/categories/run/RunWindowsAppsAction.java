/*
 * Launches an installed application chosen from one of five catalogues, identified by an integer
 * option and a JSON string describing the app. The inline layout pairs an option list with an app
 * list. Changing the option stores it, refills the app list from the matching WindowsApi listing
 * and resets the selection; picking an app stores its storage string as the JSON data. doAction
 * parses that JSON and picks a launch path by option: a client executable with a game id for 4, a
 * desktop-opened URI for 3, a rungameid command for option-1 ids containing "acf=", and otherwise
 * explorer.exe with shell:appsFolder. writeLogLine reads the same data to describe the launch.
 */
package app.categories.run;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.WindowsAppModel;
import app.frames.Messages;
import app.os.windows.WindowsApi;
import app.utils.StateStore;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class RunWindowsAppsAction extends BaseAction {

	private static final long serialVersionUID = 8948667639110823012L;

	public static final String TYPE = "RUN_WINDOWS_APPS_ACTION"; 

	public static final HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<>();

		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	/**
	 * KEY_OPTION holds an options key from 0 to 4, and KEY_APP_DATA holds a JSON object string.
	 */
	private static final String KEY_OPTION = "kO"; 
	private static final String KEY_APP_DATA = "kA"; 

	/**
	 * Entries are in display order, and the keys are not sequential (2 comes last). Lookups must
	 * therefore go through getFromIntValue by key, never by list index.
	 */
	private static ArrayList<IntStringPair> options = new ArrayList<>();

	static {
		options.add(new IntStringPair(0,Messages.getString("RunWindowsAppsAction.WindowsApps")));
		options.add(new IntStringPair(1,Messages.getString("RunWindowsAppsAction.SteamApps")));
		options.add(new IntStringPair(3,Messages.getString("RunWindowsAppsAction.EpicApps")));
		options.add(new IntStringPair(4,Messages.getString("RunWindowsAppsAction.GogApps")));
		options.add(new IntStringPair(2,Messages.getString("RunWindowsAppsAction.OtherApps")));
	}

	public RunWindowsAppsAction() {

		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("RunWindowsAppsAction.menuitem_label"));
		setInfo("kMN", Messages.getString("RunWindowsAppsAction.menuitem_label"));
		setInfo("kCI", 1);
		setInfo("kColorIndex", 5);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "run_windows_apps");
		setInfo("orderNr", 1);

		// Defaults are option 0 with no app data.
		addData(KEY_OPTION, 0);
		addData(KEY_APP_DATA, "");

	}
	
	@Override
	public void doAction(LocalStates localStates) {
		int type = (int) getData(KEY_OPTION);
		String appData = (String) getData(KEY_APP_DATA);

		// The stored string is parsed as a JSON object. optString gives "" for a missing key, so
		// absent fields become empty text rather than null. Empty stored text gives an empty object.
		JSONObject json = appData.isBlank() ? new JSONObject() : new JSONObject(appData);
		
		String appAUMID = "";

		if (type == 4) {
			// GOG
			appAUMID = json.optString("GogAppId");

			if (appAUMID != null && !appAUMID.isBlank()) {
				try {
					// The id is passed as the /gameId= argument to a client at a fixed install
					// path, and the method returns without falling through to the generic path.
					new ProcessBuilder("C:\\Program Files (x86)\\GOG Galaxy\\GalaxyClient.exe", "/command=runGame", "/gameId=" + appAUMID).start();
				} catch (Exception e) {
					Logger.get().logError("Actions", "Cannot launch GOG App with id " + appAUMID);
				}
			} else {
				Logger.get().logError("Actions", "Cannot launch GOG App, no app is selected to be launched.");
			}
			return;

		}
		if (type == 3) {
			// Epic
			
			appAUMID = "com.epicgames.launcher://apps/";
			appAUMID += json.optString("NamespaceId");
			appAUMID += "%3A";
			appAUMID += json.optString("ItemId");
			appAUMID += "%3A";
			appAUMID += json.optString("ArtifactId");
			appAUMID += "?action=launch&silent=true";
			
			Desktop desktop = Desktop.getDesktop();
			try {
				final URI oURL = new URI(StateStore.formatWithStateReplacement(appAUMID, localStates));
				desktop.browse(oURL);
			} catch (IOException | URISyntaxException e) {
				Logger.get().logError("Actions", "Cannot launch App with id " + appAUMID);
			}

			return;

		}

		if (type == 1) {
			// Steam
			appAUMID = json.optString("AppID");

			// A blank AppID for option 1 is logged and stops here instead of reaching the generic
			// path.
			if (appAUMID.isBlank()) {
				Logger.get().logError("Actions", "Cannot launch Steam Game (2) with data: " + json.toString());
				return;
			}

			// Ids containing "acf=" have that text removed and are opened through explorer.exe as
			// a rungameid URL, so "acf=440" gives ".../rungameid/440". Other option-1 ids fall
			// through to the generic path.
			if (appAUMID.contains("acf=")) {
				String steamCommand = "steam://rungameid/" + appAUMID.replace("acf=", "");

				try {
					new ProcessBuilder("explorer.exe", steamCommand).start();
				} catch (Exception e) {
					Logger.get().logError("Actions", "Cannot launch Steam Game (1) with id " + steamCommand);
				}
				return;
			}
		}

		// Reached for options 0 and 2 and for option-1 ids without "acf=". The AppID is appended
		// to shell:appsFolder\ and opened through explorer.exe.
		appAUMID = json.optString("AppID");

		if (appAUMID != null && !appAUMID.isBlank()) {
			try {
				new ProcessBuilder("explorer.exe", "shell:appsFolder\\" + appAUMID).start();
			} catch (Exception e) {
				Logger.get().logError("Actions", "Cannot launch App with id " + appAUMID);
			}
		} else {
			Logger.get().logError("Actions", "Cannot launch App, no app is selected to be launched.");
		}
	}
	
	@Override
	public String writeLogLine() {
		// Example result: "Launching App - <label> - <name>". The label is left out when the
		// option is not in options. The name is taken from GogAppName for 4, InstallLocation for 3
		// and Name otherwise.
		String result = "Launching App - ";
		
		int type = (int) getData(KEY_OPTION);
		String appData = (String) getData(KEY_APP_DATA);

		JSONObject json = appData.isBlank() ? new JSONObject() : new JSONObject(appData);
		
		IntStringPair data = IntStringPair.getFromIntValue(type, options);
		
		if (data != null) { 
			result += data.getValue() + " - ";
		} 
		
		if (type == 4) {
			// GOG
			result += json.optString("GogAppName"); 
		} else if (type == 3) {
			// Epic
			result += json.optString("InstallLocation");
		} else {
			result += json.optString("Name");
		}
		
		return result;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RunWindowsAppsAction.prefix_options"));

		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), options, newvalue -> { 
			// The option is stored first because updateChoices reads it from the data. The
			// selection is then reset to EMPTY so an app from the previous catalogue is not shown.
			// This callback only runs after appListingCombobox has been assigned below.
			updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
			updateChoices();
			appListingCombobox.setValue(WindowsAppModel.EMPTY);
		});


		// The list starts empty, with its value rebuilt from the stored string. A null selection
		// is ignored, so the stored app data is kept.
		appListingCombobox = container.addList(InlineActionContainer.SECTION_END, WindowsAppModel.class, WindowsAppModel.from((String) getData(KEY_APP_DATA)), new ArrayList<WindowsAppModel>(), newvalue -> {
			if (newvalue != null) {
				updateData(KEY_APP_DATA, ((WindowsAppModel)newvalue).getStorageString());
			}
		});

		// Must come after the assignment above, because updateChoices uses appListingCombobox
		// directly.
		updateChoices();

		return container;
	}

	/**
	 * Sets option and app data together so they stay matched. The combobox is not refreshed.
	 */
	public void setWindowsApp(int cat, String storageString) {
		updateData(KEY_OPTION, cat);
		updateData(KEY_APP_DATA, storageString);
	}

	/**
	 * Clears the list and loads the apps for the stored option; an unknown option leaves it empty.
	 * Only valid once getActionLayout has assigned appListingCombobox.
	 */
	private void updateChoices() {
		appListingCombobox.getItems().clear();
		
		int option = (int) getData(KEY_OPTION);
		
		switch (option) {
		case 0:
			appListingCombobox.getItems().addAll(WindowsApi.getAppsListWindows());
			break;

		case 1:
			appListingCombobox.getItems().addAll(WindowsApi.getAppsListSteam());
			break;

		case 2:
			appListingCombobox.getItems().addAll(WindowsApi.getAppsListOthers());
			break;

		case 3:
			appListingCombobox.getItems().addAll(WindowsApi.getAppsListEpic());
			break;

		case 4:
			appListingCombobox.getItems().addAll(WindowsApi.getAppsListGog());
			break;
		
		default:
			break;
		}
		
	}


	/**
	 * Null until getActionLayout runs. It is shared by the option callback and updateChoices so
	 * both can refill the same list.
	 */
	private ComboBox<WindowsAppModel> appListingCombobox = null;
}
