/*
 * Describes one plugin installed in its own folder. loadFromFile parses the folder's entry.tp JSON
 * into a new Plugin with its categories, settings, start commands and colours, and
 * reloadFromEntryFile re-parses the same file into an existing instance. runPlugin picks a start
 * command for the current OS, fills in path placeholders and launches it as a child process on a
 * background thread. It keeps the Process so that stopForced, remove and detachProcess can destroy
 * it. Trust and started/stopped state are stored through Pref, while settings changes and close
 * requests reach the running plugin as PubSub messages.
 */
package app.sdk;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.dynamictext.DynamicText;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.sdk.localmessages.PluginSettingsUpdated;
import app.sdk.localmessages.SendClosePluginMessage;
import app.sdk.settings.PluginSettingItem;
import app.utils.ColorUtil;
import app.utils.DebugTools;
import app.utils.FileUtil;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.SystemInfo;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances sort by name ignoring case and print as their name, so plugin lists show and order by
 * the entry file's display name.
 */
public class Plugin implements Comparable<Plugin>{

	public static final CharSequence CODE_PREFIX = "${value:";

	private ArrayList<PluginCategory> categories = new ArrayList<>();
	private ArrayList<PluginSettingItem> settings = new ArrayList<PluginSettingItem>();
	/**
	 * States the running plugin creates at runtime. addVariable keeps them unique by id ignoring
	 * case, and getDynamicTextCount adds them to the states declared in categories.
	 */
	private ArrayList<DynamicText> dynamicCreatedVariables = new ArrayList<>();
	/**
	 * State ids registered through addStateIdReference; hasStateWithId matches them exactly, case
	 * included.
	 */
	private ArrayList<String> stateIdsReference = new ArrayList<String>();

	private String pluginPath = "";
	private String startCmd = "";
	private String startCmdMac = "";
	private String startCmdWindows = "";
	private String startCmdLinux = "";
	private String id = "";
	private String idHash = "";
	/**
	 * Numeric plugin id from Sdk, fetched on the first getCategoryIdInt call that needs a new id;
	 * -1 means not yet assigned.
	 */
	private int idInt = -1;
	private String name = "";
	private int pluginVersion = 0;
	private String baseFolder = "";
	/**
	 * Fallback only: loadFromFile rejects an entry file with neither an api nor an sdk number, so
	 * plugins it builds always carry the file's value.
	 */
	private int targetApi = 7;
	private String settingsDescription = "";
	private String colorSettingsIcon = "#4682d4";
	/**
	 * Assigned on the launch thread in runPlugin, so it stays null until exec returns and remains
	 * null if exec throws.
	 */
	private Process pluginProcess = null;
	private boolean isRemoved = false;
	/**
	 * Set by addVariable whenever a new runtime state is accepted.
	 */
	private boolean isDirtyForDynamicCreatedState = false;
	private String parentCat = "";
	private boolean isRunning = false;
	/**
	 * Maps a category name to its numeric id, so getCategoryIdInt returns the same id for a name
	 * on later calls.
	 */
	private HashMap<String, Integer> categoryInternalIds = new HashMap<>();
	/**
	 * Defaults to true; isAllowed falls back to it only when Pref does not report the id as
	 * trusted.
	 */
	private boolean isTrusted = true;
	private boolean isCommunicate = false;
	/**
	 * One-shot values keyed by callback id: setCallbackValue stores them and
	 * getCallbackValueByUuid removes them on read.
	 */
	private HashMap<String, String> callbackValues = new HashMap<String, String>();
	
	@Override
	public String toString() {
	    return name;
	}
	
	/**
	 * Returns null instead of throwing for an unreadable or blank entry.tp, invalid JSON, no
	 * api/sdk key, no id, no version key, a non-array categories value or no categories key. A
	 * non-integer version, bad colours or broken settings are only logged, and loading continues
	 * with defaults.
	 */
	public static Plugin loadFromFile(File file) {
		Plugin resultPlugin = new Plugin();
		String pluginPath = file.getAbsolutePath();
		resultPlugin.setPath(pluginPath);
		String entryFilePath = pluginPath + File.separator + "entry.tp";
		// The base folder is the last path segment, e.g. /x/plugins/myplug gives myplug; runPlugin
		// later starts the process in that folder under the plugins directory.
		int loc = pluginPath.lastIndexOf(File.separator);
		resultPlugin.setBaseFolder(pluginPath.substring(loc+1));
		Logger.get().log("Plugin System", "Base Folder: " + resultPlugin.getBaseFolder());

		String data = "";
		try {
			data = FileUtil.readFile(entryFilePath, Charset.forName("UTF-8"));
		} catch (IOException e) {
			Logger.get().logError("Plugin System", "Could not load plugin entry file: " + entryFilePath);
			return null;
		}

		if(data == null || data.trim().isEmpty()) {
			Logger.get().logError("Plugin System", "Could not load plugin: " + file.getAbsolutePath());
			return null;
		}

		JSONObject pluginDescription = null;
		try {
			pluginDescription = new JSONObject(data);
		}catch(JSONException err) {
			Logger.get().logError("Plugin System", "Invalid plugin: Entry file JSON is invalid, cannot be parsed - " + pluginPath);
			Logger.get().logError("Plugin System", "Invalid plugin: Error: " + err.getLocalizedMessage());
			return null;
		}

		//Load overall plugin configuration
		int targetApiVersion = 7;
		int pluginVersion = 1;
		String name = "TP Plugin";
		// The category colours start as theme colours and are replaced only by valid configuration
		// entries. They are passed to every PluginCategory.parse call below rather than stored on
		// the plugin.
		Color colorLight = ThemeUtil.currentTheme.getPrimaryColor(13);
		Color colorDark = ThemeUtil.currentTheme.getDarkColor(13);
		String colorSettingsIcon = "#4682d4";
		String startCmd = "";
		String settingsDescription = "";
		//The target API version is read from "api", falling back to "sdk".
		if(pluginDescription.has("api")) {
			targetApiVersion = pluginDescription.getInt("api");
		} else if(pluginDescription.has("sdk")) {
			targetApiVersion = pluginDescription.getInt("sdk");
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No SDK version found - " + pluginPath);
			return null;
		}
		resultPlugin.setTargetApi(targetApiVersion);
		String pluginId;
		if(pluginDescription.has("id")) {
			pluginId = pluginDescription.getString("id");
			resultPlugin.setId(pluginId);
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No plugin id found - " + pluginPath);
			return null;
		}

		if(pluginDescription.has("version")) {
			try {
				// When version is not an integer, getInt throws and the error is logged. Loading
				// carries on with the version field left at its default of 0.
				pluginVersion = pluginDescription.getInt("version");
				resultPlugin.setVersion(pluginVersion);

			}catch(Exception e) {
				Logger.get().logError("Plugin System", "Invalid plugin: Incorrect version data, version needs to be an integer, not a string - " + pluginPath);
			}
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No plugin version found - " + pluginPath);
			return null;
		}

		// A missing name is only logged. The plugin's name field stays empty, while the local
		// default name is still handed to each category below.
		if(pluginDescription.has("name")) {
			name = pluginDescription.getString("name");
			resultPlugin.setName(name);
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin name found - " + pluginPath);
		}

		// Each per-OS command is optional. runPlugin prefers the one for the running OS when it is
		// not blank and otherwise uses plugin_start_cmd.
		resultPlugin.setStartCmd(pluginDescription.optString("plugin_start_cmd", ""));
		resultPlugin.setStartCmdMac(pluginDescription.optString("plugin_start_cmd_mac", ""));
		resultPlugin.setStartCmdWindows(pluginDescription.optString("plugin_start_cmd_windows", ""));
		resultPlugin.setStartCmdLinux(pluginDescription.optString("plugin_start_cmd_linux", ""));

		if(pluginDescription.has("configuration")) {
			try {
				JSONObject config = pluginDescription.getJSONObject("configuration");

				if(config.has("colorDark")) {
					String colorValue = config.getString("colorDark");
					colorDark = ColorUtil.converHexToAwtColor(colorValue);
				}

				if(config.has("colorLight")) {
					String colorValue = config.getString("colorLight");
					colorLight = ColorUtil.converHexToAwtColor(colorValue);
				}
				
				// The settings icon colour comes from colorSettingsIcon, then the colorLight
				// string, else the default, and is stored as the raw string without conversion.
				if(config.has("colorSettingsIcon")) {
					colorSettingsIcon = config.getString("colorSettingsIcon");
				}else if(config.has("colorLight")) {
					colorSettingsIcon = config.getString("colorLight");
				}
				resultPlugin.setColorSettingsIcon(colorSettingsIcon);
				
				resultPlugin.setParentCategory(config.optString("parentCategory"));
			}catch(Exception e) {
				Logger.get().logError("Plugin System", "Invalid data: The colors are not hexadecimal string values, default colors will be used");
			}
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin config found, default will be used - " + pluginPath);
		}

		// Settings are parsed after the name is set because addSetting passes getName() to
		// PluginSettingItem.fromJson. On an error, the items parsed before it are kept.
		if(pluginDescription.has("settings")) {
			try{
				JSONArray config = pluginDescription.getJSONArray("settings");
				for(int x = 0; x < config.length(); x++) {
					resultPlugin.addSetting(config.getJSONObject(x));
				}
			}catch(Exception e){
				Logger.get().logError("Plugin System", "Invalid data: The settings contain errors.");
			}
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin config found, default will be used - " + pluginPath);
		}

		resultPlugin.setSettingsDescription(pluginDescription.optString("settingsDescription", ""));

		if(pluginDescription.has("categories")) {

			JSONArray categoriesArray = null;
			try {
				categoriesArray = pluginDescription.getJSONArray("categories");
			}catch(JSONException e) {
				Logger.get().logError("Plugin System", "Invalid plugin JSON: " + pluginPath + " | " + e.getLocalizedMessage());
				return null;
			}

			if(categoriesArray != null) {
				for(int i = 0;i < categoriesArray.length();i++) {
					JSONObject category = categoriesArray.getJSONObject(i);
					// Each category receives a fresh internal id from Sdk together with the plugin
					// id, name, colours and a back-reference to this plugin; categories for which
					// parse returns null are dropped.
					PluginCategory pluginCategory = PluginCategory.parse(category, Sdk.get().generateUniquePluginCategoryInternalId(), pluginId, name, colorLight, colorDark, resultPlugin);
					if(pluginCategory != null) {
						resultPlugin.addCategory(pluginCategory);
					}
				}
			}
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No categories found, plugin has no function - " + pluginPath);
			return null;
		}

		
		Logger.get().log("Plugin System", "Finished parsing the plug-in file.");
		return resultPlugin;
	}

	private void setSettingsDescription(String desc) {
		this.settingsDescription = desc;
	}

	private void setTargetApi(int targetApiVersion) {
		this.targetApi = targetApiVersion;
	}

	private void addSetting(JSONObject jsonObject) {
		PluginSettingItem item = PluginSettingItem.fromJson(jsonObject, getName());
		settings.add(item);
	}

	private void addCategory(PluginCategory pluginCategory) {
		if(categories != null) {
			categories.add(pluginCategory);
		}
	}

	public ArrayList<PluginCategory> getCategories() {
		return categories;
	}


	public String getStartCmd() {
		return startCmd;
	}

	public void setStartCmd(String startCmd) {
		this.startCmd = startCmd;
	}

	public String getStartCmdMac() {
		return startCmdMac;
	}

	public void setStartCmdMac(String startCmdMac) {
		this.startCmdMac = startCmdMac;
	}


	public String getStartCmdWindows() {
		return startCmdWindows;
	}

	public void setStartCmdWindows(String startCmdWindows) {
		this.startCmdWindows = startCmdWindows;
	}

	public String getStartCmdLinux() {
		return startCmdLinux;
	}

	public void setStartCmdLinux(String startCmdLinux) {
		this.startCmdLinux = startCmdLinux;
	}
	
	/**
	 * Derives idHash through Tools.hashStringTo64. If that throws, an id longer than 70 characters
	 * falls back to a 69-character slice ending one character before its end, and a shorter id is
	 * used as it is.
	 */
	public void setId(String id) {
		this.id = id;
		
		try {
			this.idHash = Tools.hashStringTo64(id);
		}catch(Exception e) {
			if(id.length() > 70) {
				this.idHash = id.substring(id.length()-70, id.length() - 1);
			}else {
				this.idHash = id;
			}
		}
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return pluginVersion;
	}

	public void setVersion(int pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public void setPath(String pluginPath) {
		this.pluginPath = pluginPath;
	}
	
	public String getBaseFolder() {
		return baseFolder;
	}
	
	public void setBaseFolder(String baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	public String getColorSettingsIcon() {
		return colorSettingsIcon;
	}

	public void setColorSettingsIcon(String colorSettingsIcon) {
		this.colorSettingsIcon = colorSettingsIcon;
	}

	public String getSettingsDescription() {
		return settingsDescription;
	}

	/**
	 * Returns without starting anything when the chosen command is blank. Otherwise %TP_JAVA_FILE%
	 * becomes plain java on debug builds, or runtime/bin/java under the app base path on other
	 * builds. %TP_PLUGIN_FOLDER% becomes the plugins directory plus a separator.
	 */
	public void runPlugin() {
		String run = startCmd;

		// An OS-specific command wins only when it is non-blank; e.g. on Windows with
		// plugin_start_cmd_windows empty, plugin_start_cmd is used.
		if(OSUtils.isWindowsOs() && !startCmdWindows.isBlank()) {
			run = startCmdWindows;
		}else if (OSUtils.isMacOs() && !startCmdMac.isBlank()) {
			run = startCmdMac;
		}else if (OSUtils.isLinuxOs() && !startCmdLinux.isBlank()) {
			run = startCmdLinux;
		}

		if(run == null || run.isBlank()) {
			return;
		}
		// This is checked before substitution because afterwards the placeholder is gone; commands
		// that use it are exempt from the system Java check below.
		boolean isUsingTpJava = run.contains("%TP_JAVA_FILE%");
		if (DebugTools.IS_DEBUG_BUILD) {
			run = run.replace("%TP_JAVA_FILE%", "java");
		}else {
			run = run.replace("%TP_JAVA_FILE%", MainJavaFXApp.appBasePath + "runtime" + File.separator + "bin" + File.separator + "java");
		}
		final String cmd = run.replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);


		// The system Java check runs only when the setting allows it (default true), the command
		// does not use the placeholder, and the command contains one of the listed java, java.exe
		// or javaw forms followed by -jar or -cp. It inspects run, which already has
		// %TP_JAVA_FILE% replaced but not %TP_PLUGIN_FOLDER%.
		if(SettingsUtil.getInstance().getSetting("checkSystemJavaInstallationForPlugins", true) && !isUsingTpJava && (run.contains("java -jar") || run.contains("java.exe -jar") || run.contains("java -cp") || run.contains("java.exe -cp") || run.contains("javaw -jar") || run.contains("javaw.exe -jar") )) {

			if(SystemInfo.isWrongJavaForPLuginsMessageRequired()) {
				Logger.get().logError("Plugin System","Starting Java based plugin, Java installation NOT detected on the system. Ensure you have a Java installation present on your system. Best option is to install java 8.");


				Date today = new Date();
				Notification notification = new Notification();

				// Date.getDay returns the day of the week from 0 to 6, so the id is one of seven
				// values, e.g. PLUG_REQUIRES_JAVA_3 on a Wednesday.
				notification.setId("PLUG_REQUIRES_JAVA_"+today.getDay());
				notification.setTitle(Messages.getString("Plugins.msg_no_java_title"));
				notification.setMessage(Messages.getString("Plugins.msg_no_java_body", this.name));
				notification.setDateCreated(today);
				notification.setDateLastUpdated(today);
				notification.setImportanceLevel(2);
				notification.setRead(false);
				notification.setPinnedToTop(false);
				notification.setOriginId("TP");

				NotificationManager.get().addNotification(notification);
			}else {
				Logger.get().log("Plugin System","Starting Java based plugin, Java installation detected on the system. Check OK!");
			}

		}

		// exec runs on its own thread so the caller does not wait for process start-up. The
		// working directory is the plugin's base folder inside the plugins directory.
		Thread thread = new Thread(new Runnable() {

            public void run() {
            	try {
					File parent = new File(Api.getPluginsDir() + File.separator + baseFolder + File.separator);

					Logger.get().log("Plugin System", "Executing plugin service: " + cmd);
					Process process = Runtime.getRuntime().exec(cmd, null, parent);
					synchronized(Plugin.this) {
						pluginProcess = process;
						if(!isRunning || isRemoved) {
							process.destroy();
							return;
						}
					}
					// Both stderr and stdout go to AsyncPluginLogger threads, tagged ERROR and LOG
					// and labelled with the plugin name and hashed id.
					AsyncPluginLogger errorLogger = new AsyncPluginLogger(pluginProcess.getErrorStream(), "ERROR", getName(), getHashedId());
					errorLogger.start();
					AsyncPluginLogger logger = new AsyncPluginLogger(pluginProcess.getInputStream(), "LOG  ", getName(), getHashedId());
					logger.start();
				} catch (IOException e) {
					Logger.get().logError("Plugin System", "Trying to execute the plugin service but it failed:  " + cmd + "(" + e.getLocalizedMessage() + ")");
				}
            }
        });
		// Set before the thread is started and before exec has run, so it is true even if
		// exec later fails.
		this.isRunning = true;
        thread.start();

	}

	public String getId() {
		return id;
	}
	
	public String getHashedId() {
		return idHash;
	}



	/**
	 * Lists the commands of type 1 actions that have a non-blank command, one line each as " -
	 * Command: <cmd>"; returns an empty string when there are none.
	 */
	public String getExecuteActionListString() {
		String result = "";
		for(PluginCategory cat:categories) {
			for(PluginAction action:cat.getActions()) {

				if(action.getType() == 1) {
					if(action.getCmd() != null && !action.getCmd().isBlank()) {
						result += " - Command: "+action.getCmd() + "\n";	
					}
				}
			}			
		}

		return result;
	}

	/**
	 * A trust entry in Pref grants permission whatever the in-memory flag says; otherwise the flag
	 * set by setTrust decides.
	 */
	public boolean isAllowed() {
		if(Pref.get().isPluginTrusted(id)) {
			return true;
		}
		return isTrusted();
	}

	/**
	 * Only writes the decision to Pref; the isTrusted field is left unchanged.
	 */
	public void allow(boolean shouldAllow) {
		if(!shouldAllow) {
			Pref.get().revokePlugin(id);
		}else {
			Pref.get().trustPlugin(id);
		}

	}

	/**
	 * Order matters here. The close message is posted first and trust is revoked. After a 500 ms
	 * pause isRemoved is set, the process is destroyed and the folder at pluginPath is deleted,
	 * and only then does Sdk reload its dynamic variables. An interrupt during the pause only
	 * prints the trace; a failed delete is logged and the plugin is still marked removed.
	 */
	public void remove() {
		PubSub.get().post(new SendClosePluginMessage(id));
		Pref.get().revokePlugin(id);

		try {

			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		synchronized(this) {
			isRemoved = true;
			if(pluginProcess != null) {
				pluginProcess.destroy();
			}
		}

		File removeFile = new File(pluginPath);
		if(removeFile.isDirectory()) {
			try {
				FileUtils.deleteDirectory(removeFile);
			} catch (IOException e) {
				Logger.get().logError("Plugin Instance", "Could not remove the plugin directory.");
			}
		}

		Sdk.get().loadDynamicVars();
	}
	
	/**
	 * Asks the plugin to close through PubSub and records the stopped state in Pref, but does not
	 * destroy the process. stopForced destroys the process instead and writes nothing to Pref.
	 */
	public void stop() {
		PubSub.get().post(new SendClosePluginMessage(id));
		isRunning = false;
		Pref.get().setPluginStopped(id);
	}
	
	public void stopForced() {
		PubSub.get().post(new SendClosePluginMessage(id));
		synchronized(this) {
			isRunning = false;
			if(pluginProcess != null) {
				Logger.get().log("System", "[Plugin] " + id + " - Force closing the plugin process");
				pluginProcess.destroy();
			}
		}
		Logger.get().log("System", "[Plugin] " + id + " - Plugin is closed!");
	}
	
	/**
	 * Records the started state in Pref before launching, so it is written even when runPlugin
	 * returns early on a blank command.
	 */
	public void start() {
		Pref.get().setPluginStarted(id);
		runPlugin();
	}

	public boolean isRemoved() {
		return isRemoved;
	}

	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}

	/**
	 * Returns the first category icon path, in category order, that is neither null nor empty;
	 * null when no category has one.
	 */
	public String getIconPath() {
		for(PluginCategory cat:categories) {
			if(cat.getIconPath() != null && !cat.getIconPath().isEmpty()) {
				return cat.getIconPath();	
			}

		}
		return null;
	}
	
	/**
	 * Counts the declared dynamic texts of every category plus the runtime-created states.
	 */
	public int getDynamicTextCount() {
		int count = 0;
		for(PluginCategory cat:categories) {
			count += cat.getDynamicTexts().size();
		}
		count += this.dynamicCreatedVariables.size();
		return count;
	}

	public boolean hasSettings() {
		if(settings.size() > 0) {
			return true;
		}
		return false;
	}
	
	public ArrayList<PluginSettingItem> getSettings(){
		return settings;
	}

	/**
	 * Each setting is reset and persisted under the plugin name, then a single settings message
	 * covering all of them is posted.
	 */
	public void resetSettingsToDefault() {
		for(PluginSettingItem item:settings) {
			item.setValue(item.getDefaultValue());
			Pref.get().setPluginSetting(name, item.getName(), item.getValue());
		}
		sendUpdatedSettings();
	}

	/**
	 * Builds e.g. {"type":"settings","values":[{"port":"8080"},{"mode":"a"}]}, with one single-key
	 * object per setting in declaration order.
	 */
	public JSONObject getSettingsJson() {
		JSONObject msg = new JSONObject();
		JSONArray settingsArray = new JSONArray();
		for(PluginSettingItem item:settings) {
			JSONObject value = new JSONObject();
			value.put(item.getName(), item.getValue());
			settingsArray.put(value);
		}
		msg.put("type", "settings");
		msg.put("values", settingsArray);

		return msg;
	}

	public void sendUpdatedSettings() {
		PubSub.get().post(new PluginSettingsUpdated(this.getId(), this.getSettingsJson().toString()));
	}

	/**
	 * Synchronized together with removeVariable so the duplicate check and the add cannot
	 * interleave. An id already present, ignoring case, is ignored and leaves the dirty flag as it
	 * was.
	 */
	public synchronized void addVariable(DynamicText dynamicText) {
		for(DynamicText dt:dynamicCreatedVariables) {
			if(dt.getId().equalsIgnoreCase(dynamicText.getId())) {
				return;
			}
		}
		dynamicCreatedVariables.add(dynamicText);
		this.isDirtyForDynamicCreatedState = true;
	}
	
	/**
	 * Removes the last entry whose id matches ignoring case; an unknown id does nothing.
	 */
	public synchronized void removeVariable(String stateId) {
		DynamicText ref = null;
		
		for(DynamicText dt:dynamicCreatedVariables) {
			if(dt.getId().equalsIgnoreCase(stateId)) {
				ref = dt;
			}
		}
		
		if(ref != null) {
			dynamicCreatedVariables.remove(ref);	
		}		
	}
	
	public ArrayList<DynamicText> getDynamicCreatedVariables(){
		return dynamicCreatedVariables;
	}

	/**
	 * Matches the first setting by name ignoring case, and only settings flagged read-only may be
	 * changed through this method. A non-read-only match logs an error and leaves found false, so
	 * the not-exists error is logged too and no message is sent. shouldSave controls only whether
	 * Pref is written; a successful change is always pushed to the plugin.
	 */
	public void updateSetting(String name, String value, boolean shouldSave) {
		boolean found = false;
		for(PluginSettingItem setting:settings) {
			if(setting.getName().equalsIgnoreCase(name)) {

				if(setting.isReadOnly()) {
					setting.setValue(value);
					found = true;

					if(shouldSave) {
						Pref.get().setPluginSetting(this.getName(), setting.getName(), setting.getValue());
					}
				}else {
					Logger.get().logError("Plugin Instance","Updating a plug-in setting which is not readOnly is not allowed for setting with name '"+name+"'");
				}

				break;
			}
		}
		if(found) {
			sendUpdatedSettings();
		}else {
			Logger.get().logError("Plugin Instance","Trying to update a plug-in setting that does not exist with name: " + name);
		}
	}

	@Override
	public int compareTo(Plugin o) {
		// Compares names ignoring case, e.g. "alpha" sorts before "Beta".
		return this.name.toLowerCase().compareTo(o.name.toLowerCase());
	}

	public boolean isDirtyForDynamicCreatedState() {
		return this.isDirtyForDynamicCreatedState;
	}
	
	public String getParentCategory() {
		return this.parentCat;
	}
	
	private void setParentCategory(String val) {
		this.parentCat = val;
	}

	/**
	 * Maps each listed numeric id to one parentCategory value, with 5 accepting either games or
	 * gaming. Any other id matches plugins whose parentCategory is none of the known names. So an
	 * empty or unrecognised value such as "misc" returns true for id 0 and false for id 2.
	 */
	public boolean isForParentCategory(int id) {
		switch(id) {
			case 2:
				return parentCat.equalsIgnoreCase("audio");
			case 3:
				return parentCat.equalsIgnoreCase("streaming");
			case 4:
				return parentCat.equalsIgnoreCase("content");
			case 5:
				return (parentCat.equalsIgnoreCase("games") || parentCat.equalsIgnoreCase("gaming"));
			case 6:
				return parentCat.equalsIgnoreCase("homeautomation");
			case 7:
				return parentCat.equalsIgnoreCase("social");
			case 20:
				return parentCat.equalsIgnoreCase("conferencing");
			case 23:
				return parentCat.equalsIgnoreCase("tools");
			case 21:
				return parentCat.equalsIgnoreCase("office");
			case 24:
				return parentCat.equalsIgnoreCase("transport");
			case 25:
				return parentCat.equalsIgnoreCase("input");
			case 22:
				return parentCat.equalsIgnoreCase("system");
			default:
				return !(parentCat.equalsIgnoreCase("audio") || parentCat.equalsIgnoreCase("content") 
						|| parentCat.equalsIgnoreCase("games") || parentCat.equalsIgnoreCase("gaming") 
						|| parentCat.equalsIgnoreCase("homeautomation") || parentCat.equalsIgnoreCase("social") 
						|| parentCat.equalsIgnoreCase("conferencing") || parentCat.equalsIgnoreCase("tools") 
						|| parentCat.equalsIgnoreCase("office") || parentCat.equalsIgnoreCase("transport") 
						|| parentCat.equalsIgnoreCase("input") || parentCat.equalsIgnoreCase("system")  
						|| parentCat.equalsIgnoreCase("streaming") );
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public boolean hasStateWithId(String stateId) {
		return stateIdsReference.contains(stateId);
	}

	public void addStateIdReference(String id) {
		stateIdsReference.add(id);
	}

	public int getTargetApi() {
		return this.targetApi;
	}

	/**
	 * Finds the action by id ignoring case and returns the first non-blank icon path from, in
	 * order, the action's parent category icon, the containing category and the plugin-wide
	 * getIconPath. Returns an empty string when none is found or the action is not in this plugin.
	 */
	public String getIconPathByAction(PluginAction pluginAction) {
		
		for(PluginCategory cat:categories) {
			for(PluginAction a: cat.getActions()) {
				if(a.getId().equalsIgnoreCase(pluginAction.getId())) {
					
					
					String path = "";
					if(a.getParentCategoryIconPath() != null && !a.getParentCategoryIconPath().isBlank()) {
						path = a.getParentCategoryIconPath();
					}
					
					if (path == null || path.isBlank()) {
						path = cat.getIconPath();
					}
					
					if (path == null || path.isBlank()) {
						path = this.getIconPath()==null?"":this.getIconPath();
					}
					return path;
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Ids are spaced by 1000 from the plugin's Sdk id: with idInt 7 the first new category gets
	 * 1007, the next 2007, and so on up to idInt + 899000. A name already seen returns its cached
	 * id; -1 comes back once all 899 slots are taken.
	 */
	public int getCategoryIdInt(String categoryName) {
		if(categoryInternalIds.containsKey(categoryName)) {
			return categoryInternalIds.get(categoryName).intValue();
		}
		if(idInt == -1) {
			idInt = Sdk.get().getUniquePluginId(this);
		}
		int suggestedId = idInt + 1000;
		
		for(int i = 1; i < 900;i++) {
			suggestedId = idInt + (i*1000);
			if(!categoryInternalIds.values().contains(suggestedId)) {
				categoryInternalIds.put(categoryName, suggestedId);
				return suggestedId;
			}
		}
		return -1;
	}

	public void setTrust(boolean val) {
		this.isTrusted = val;
	}

	public boolean isTrusted() {
		return this.isTrusted;
	}

	/**
	 * Only destroys the process: isRunning and Pref are left as they are, and no close message is
	 * posted.
	 */
	public void detachProcess() {
		Logger.get().log("System", "Plugin Developer option; Force closing the plugin process " + this.name + " (" + this.id + ")");
		if(pluginProcess != null) {
			pluginProcess.destroy();
		}
	}

	/**
	 * Asks each category in order and returns the first non-null struct, or null if no category
	 * has one.
	 */
	public JSONObject getLocalStatesStructFor(String text) {
		JSONObject struct;
		for(PluginCategory cat: categories) {
			struct = cat.getLocalStatesStructFor(text);
			
			if(struct != null) return struct;
		}
		return null;
	}

	/**
	 * Scans category by category, actions before events, and the first item of type 2 or type 1
	 * decides the answer. For example, a first action of type 1 returns false even if a later
	 * action is type 2. With nothing of type 1 or 2 it returns true.
	 */
	public boolean isOfTypeCommunicate() {
		
		for(PluginCategory cat: categories) {
			
			for(PluginAction action:cat.getActions()) {
				if(action.getType() == 2) {
					return true;
				}
				if(action.getType() == 1) {
					return false;
				}
			}
			
			for(PluginEvent event:cat.getEvents()) {
				if(event.getType() == 2) {
					return true;
				}
				if(event.getType() == 1) {
					return false;
				}
			}
		}
		
		return true;
	}

	public void setIsCommunicate() {
		this.isCommunicate = true;
	}

	/**
	 * Re-parses entry.tp into this instance and returns false on the same failures that make
	 * loadFromFile return null. Fields are overwritten as parsing proceeds, so a late failure such
	 * as a missing categories key leaves id, name, commands and settings already replaced. Unlike
	 * loadFromFile, colorSettingsIcon is not re-read, and a non-integer version throws out of the
	 * method.
	 */
	public boolean reloadFromEntryFile() {
		String entryFilePath = pluginPath + File.separator + "entry.tp";
		int loc = pluginPath.lastIndexOf(File.separator);

		String data = "";
		try {
			data = FileUtil.readFile(entryFilePath, Charset.forName("UTF-8"));
		} catch (IOException e) {
			Logger.get().logError("Plugin System", "Could not reload plugin entry file: " + entryFilePath);
			return false;
		}

		if(data == null || data.trim().isEmpty()) {
			Logger.get().logError("Plugin System", "Could not reload plugin: " + entryFilePath);
			return false;
		}

		JSONObject pluginDescription = null;
		try {
			pluginDescription = new JSONObject(data);
		}catch(JSONException err) {
			Logger.get().logError("Plugin System", "Invalid plugin: Entry file JSON is invalid, cannot be parsed - " + pluginPath);
			Logger.get().logError("Plugin System", "Invalid plugin: Error: " + err.getLocalizedMessage());
			return false;
		}

		//Load overall plugin configuration
		int targetApiVersion = 7;
		int pluginVersion = 1;
		String name = "TP Plugin";
		Color colorLight = ThemeUtil.currentTheme.getPrimaryColor(13);
		Color colorDark = ThemeUtil.currentTheme.getDarkColor(13);
		//The target API version is read from "api", falling back to "sdk".
		if(pluginDescription.has("api")) {
			targetApiVersion = pluginDescription.getInt("api");
		} else if(pluginDescription.has("sdk")) {
			targetApiVersion = pluginDescription.getInt("sdk");
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No SDK version found - " + pluginPath);
			return false;
		}

		String pluginId;
		if(pluginDescription.has("id")) {
			pluginId = pluginDescription.getString("id");
			this.setId(pluginId);
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No plugin id found - " + pluginPath);
			return false;
		}

		if(pluginDescription.has("version")) {
			pluginVersion = pluginDescription.getInt("version");
			this.setVersion(pluginVersion);
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No plugin version found - " + pluginPath);
			return false;
		}

		if(pluginDescription.has("name")) {
			name = pluginDescription.getString("name");
			this.setName(name);
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin name found - " + pluginPath);
		}

		this.setStartCmd(pluginDescription.optString("plugin_start_cmd", ""));
		this.setStartCmdMac(pluginDescription.optString("plugin_start_cmd_mac", ""));
		this.setStartCmdWindows(pluginDescription.optString("plugin_start_cmd_windows", ""));
		this.setStartCmdLinux(pluginDescription.optString("plugin_start_cmd_linux", ""));
		this.setTargetApi(targetApiVersion);

		if(pluginDescription.has("configuration")) {
			try {
				JSONObject config = pluginDescription.getJSONObject("configuration");

				if(config.has("colorDark")) {
					String colorValue = config.getString("colorDark");
					colorDark = ColorUtil.converHexToAwtColor(colorValue);
				}

				if(config.has("colorLight")) {
					String colorValue = config.getString("colorLight");
					colorLight = ColorUtil.converHexToAwtColor(colorValue);
				}
				this.setParentCategory(config.optString("parentCategory"));
			}catch(Exception e) {
				Logger.get().logError("Plugin System", "Invalid data: The colors are not hexadecimal string values, default colors will be used");
			}
		}else {
			Logger.get().log("Plugin System", "Missing Data: No plugin config found, default will be used - " + pluginPath);
		}

		// Settings are cleared before reading, so a missing or broken settings array leaves the
		// plugin with none, or only those parsed before the error.
		settings.clear();
		if(pluginDescription.has("settings")) {
			try{
				JSONArray config = pluginDescription.getJSONArray("settings");
				for(int x = 0; x < config.length(); x++) {
					this.addSetting(config.getJSONObject(x));
				}
			}catch(Exception e){
				Logger.get().logError("Plugin System", "Invalid data: There are errors in the settings objects. Settings is cleared but not reloaded. May require Touch Portal restart to function properly again.");
			}
		}else {
			Logger.get().log("Plugin System", "Missing Data: Old Settings, if present, are cleared but no new settings are found.");
		}

		this.setSettingsDescription(pluginDescription.optString("settingsDescription", ""));

		if(pluginDescription.has("categories")) {

			JSONArray categoriesArray = null;
			try {
				categoriesArray = pluginDescription.getJSONArray("categories");
			}catch(JSONException e) {
				Logger.get().logError("Plugin System", "Invalid plugin JSON: " + pluginPath + " | " + e.getLocalizedMessage());
				return false;
			}

			// Categories are cleared only after the array is obtained, so an invalid or missing
			// categories value keeps the old ones. Every reparsed category gets a new internal id
			// from Sdk.
			this.categories.clear();
			if(categoriesArray != null) {
				for(int i = 0;i < categoriesArray.length();i++) {
					JSONObject category = categoriesArray.getJSONObject(i);
					PluginCategory pluginCategory = PluginCategory.parse(category, Sdk.get().generateUniquePluginCategoryInternalId(), pluginId, name, colorLight, colorDark, this);
					if(pluginCategory != null) {
						this.addCategory(pluginCategory);
					}
				}
			}
		}else {
			Logger.get().logError("Plugin System", "Invalid plugin: No categories found, plugin has no function - " + pluginPath);
			return false;
		}

		Logger.get().log("Plugin System", "Finished re-parsing the plug-in entry.tp file.");
		return true;
	}
	
	/**
	 * Returns and removes the stored value, so a second call for the same id gives null.
	 */
	public String getCallbackValueByUuid(String uuid) {
		if(this.callbackValues.containsKey(uuid)) {
			return this.callbackValues.remove(uuid);
		}
		return null;
	}

	public void setCallbackValue(String id, String val) {
		this.callbackValues.put(id, val);
	}

	/**
	 * Matches event ids ignoring case across all categories.
	 */
	public boolean hasEventWithId(String id) {
		for(PluginCategory cat:categories) {
			for(PluginEvent event: cat.getEvents()) {
				if(event.getId().equalsIgnoreCase(id)){
					return true;
				}
			}
		}
		return false;
	}
}
