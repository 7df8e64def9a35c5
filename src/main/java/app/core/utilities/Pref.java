/*
 * Keeps the program's user settings in one java.util.prefs node tied to this package, reached
 * through a single instance that get() creates on first use. Almost every value is a plain key
 * read or write. Most getters pass the SettingsUtil value for a matching key as the fallback, so a
 * stored preference wins, then the settings value, then a hard default. Some values pack
 * structured data into one string: comma or pipe separated lists, pipe-wrapped id sets, JSON
 * arrays, and encrypted JSON passed through CryptoUtils. Child nodes hold per-plugin settings and
 * one-time flags, and backupPreferences exports the node and its children to an XML file in the
 * data folder.
 */
package app.core.utilities;

import app.core.api.Api;
import app.core.connection.multiv2.ConnectionDefaultPage;
import app.core.logging.Logger;
import app.utils.CryptoUtils;
import app.utils.SettingsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

// Reads and writes settings through java.util.prefs (the Registry on Windows).
// Most getters fall back to the value from SettingsUtil when no preference is stored.

public class Pref {

    /**
     * The node every accessor reads and writes. It is assigned in the constructor and again in
     * resetToDefault. Plain keys live directly in it; plugin settings and one-time flags live in
     * its child nodes.
     */
    private Preferences prefs;

    /**
     * Holds only the file name. restoreBackup and backupPreferences both join it to
     * Api.getBaseDataDir(), so they use the same XML file, and each new export replaces the
     * previous one.
     */
    private final String backupFile = "preferences_backup.xml";

    /**
     * The shared instance, created on the first call to get(). The constructor is private, so
     * get() is the only way to obtain it.
     */
    private static volatile Pref instance;

    /**
     * Loads the node, then probes it with testPreferences. A failed probe is only reported on
     * standard error and construction still completes, so callers receive an instance even when
     * the store could not be read. The final message prints in both cases.
     */
    private Pref() {
        try {
            // load the user preferences node for this package
            this.prefs = Preferences.userNodeForPackage(this.getClass());
        } catch (Exception e) {
            System.err.println("Failed to load the preferences. Reason: " +  e.getMessage());
        }

        // confirm the preferences were loaded correctly
        if (!testPreferences()) {
            System.err.println("Failed to load the preferences. Data not accesible");
        }
        System.out.println("Settings loaded.");
    }

    /**
     * Creates the shared instance lazily. The outer null check skips the lock once the instance
     * exists. The inner check runs while holding the lock on Pref.class, so a thread that waited
     * on the lock does not build a second instance after another thread already did.
     */
    public static Pref get() {
        if (instance == null) {
            synchronized (Pref.class) {
                if (instance == null) {
                    instance = new Pref();
                }
            }
        }
        return instance;
    }

    /**
     * Tests the Preferences. By calling this method, the system is granting us access
     * => if there's an issue with the call, we have a problem in our preferences.
     * @return
     */
    private boolean testPreferences() {
        // keys() must reach the backing store to list this node's keys, so a BackingStoreException
        // means the store is not accessible. Any other exception type is not caught here and
        // propagates to the constructor.
        try {
            this.prefs.keys();
            return true;
        } catch (BackingStoreException e) {
            return false;
        }
    }

    /**
     * Restoring a backup file from the Data folder (if a backup was ever well created)
     */
    private void restoreBackup() {
        // The file is opened before anything is cleared. A missing or unreadable backup therefore
        // throws from the stream constructor and leaves the current keys untouched. A failure
        // during the import itself happens after clear(), so keys removed by it stay removed.
        // Every failure is logged and swallowed.
        try {
            // try to load the preferences from our backup this will fail, if the backup doesn't exists
            try (InputStream is = new FileInputStream(Api.getBaseDataDir() + File.separator + backupFile)) {
                // clear() removes only this node's own keys, not its child nodes. The import then
                // writes back whatever the XML contains.
                this.prefs.clear();
                // importPreferences is static and writes into the nodes named inside the XML. For
                // a file made by backupPreferences, those are this node and its children.
                Preferences.importPreferences(is);
                Logger.get().log("System", "Restoring preference done!");
            }
        } catch (Exception e) {
            Logger.get().logError("System", "Failed to restore preferences. Reason: "+ e.getMessage());
        }
    }

    /**
     * Will create a copy of the preferences as file, if you ever need it
     */
    public void backupPreferences() {
        // exportSubtree writes this node and all its child nodes, including plugin settings and
        // one-time flags, as XML. FileOutputStream truncates an existing file first, so each call
        // replaces the last backup. A failure, such as a missing data folder, is only logged, so
        // callers get no signal that it failed.
        try {
            try (OutputStream os = new FileOutputStream(Api.getBaseDataDir() + File.separator + backupFile)) {
                this.prefs.exportSubtree(os);
            }
        } catch (Exception e) {
            Logger.get().logError("System", "Failed to create backup of preferences. Reason: "+ e.getMessage());
        }
    }





    /* Custom settings */
    public void setCustom(String key, double val) {
        // The value is stored under the caller's key exactly as given. getCustom(key, def) reads
        // it back with getDouble, and that read takes precedence over any settings value for the
        // same key.
        this.prefs.putDouble(key, val);
    }

    public double getCustom(String key, double def) {
        // Lookup order is the stored preference for key, then the SettingsUtil value for the same
        // key with def passed on as its default. Example: with no stored value, no setting and def
        // 0.5, the result is 0.5. After setCustom(key, 2.0), the result is 2.0 whatever the
        // settings hold.
        return this.prefs.getDouble(key, SettingsUtil.getInstance().getSetting(key, def));
    }
    /* Custom settings - end */

    /**
     * Returns the (OLD) Port used for any incomming / outgoing WIFI communication via 12134
     * @return int
     */
    public int getPortOld() {
        // The preference key 'portOne' and the settings key 'connectionPort' differ, so a value
        // written under one name is not seen under the other. With neither present, the result is
        // 12134.
        return this.prefs.getInt("portOne", SettingsUtil.getInstance().getSetting("connectionPort", 12134));
    }

    /**
     * Returns the Port used for any incomming / outgoing WIFI communication via 12135)
     * @return int
     */
    public int getPortWifi() {
        // Reads 'portTwo', the key setPortWifi writes. It falls back to the
        // 'connectionPortOutGoing' setting and then to 12135.
        return this.prefs.getInt("portTwo", SettingsUtil.getInstance().getSetting("connectionPortOutGoing", 12135));
    }

    /**
     * Update port used for any incomming / outgoing WIFI communication (Default: 12135)
     * @param val The new value
     */
    public void setPortWifi(int val) {
        // Only the preference is written. The settings value keeps its own number and is consulted
        // only while 'portTwo' is absent.
        this.prefs.putInt("portTwo", val);
    }
    /**
     * Returns the Port used for any incomming / outgoing USB communication via 13145 (Default)
     */
    public int getPortUsb() {
        // 'portUsb' is written by setPortUsb. The settings fallback key is 'connectionPortUSB',
        // and the hard default is 13145.
        return this.prefs.getInt("portUsb", SettingsUtil.getInstance().getSetting("connectionPortUSB", 13145));
    }

    /**
     * Update port used for any incomming / outgoing USB communication
     * @param val The new value
     */
    public void setPortUsb(int val) {
        this.prefs.putInt("portUsb", val);
    }

    /**
     * Checks on the registy (if 'true', then set to start at boot)
     * @return Will return 'true' if touch portal is set to start at boot
     */
    public boolean isStartAtBoot() {
        // Only the stored flag is reported; this method does not inspect any operating system
        // startup entry. The result is false when neither the preference nor the setting exists.
        return this.prefs.getBoolean("startAtBoot", SettingsUtil.getInstance().getSetting("startAtBoot", false));
    }

    /**
     * Checks on the registy (if 'true', then set to start minimized at boot)
     * @return Will return 'true' if touch portal is set to start minimized at boot
     */
    public boolean isStartAtBootMinimized() {
        // Independent of isStartAtBoot: each flag has its own key. Both default to false when
        // neither store has a value.
        return this.prefs.getBoolean("startAtBootMinimized", SettingsUtil.getInstance().getSetting("startAtBootMinimized", false));
    }

    /**
     * Updated the registry (if 'true', then set to start minimized at boot)
     * @param val The new value
     */
    public void setStartAtBootMinimized(boolean val) {
        this.prefs.putBoolean("startAtBootMinimized", val);
    }

    /**
     * Updates the registry (if 'true', then set to start at boot)
     * @param val The new value
     */
    public void setStartAtBoot(boolean val) {
        this.prefs.putBoolean("startAtBoot", val);
    }

    /**
     * Checks on the registry (if 'true', then skip firewall check)
     * @return
     */
    public boolean isSkipFirewallCheck() {
        // The stored key is 'doNotCheckFirewall', so true means the check is skipped.
        // setSkipFirewallCheck writes the same key.
        return this.prefs.getBoolean("doNotCheckFirewall", SettingsUtil.getInstance().getSetting("doNotCheckFirewall", false));
    }

    /**
     * Updates the registry (if 'true', then skip firewall check)
     * @param val
     */
    public void setSkipFirewallCheck(boolean val) {
        this.prefs.putBoolean("doNotCheckFirewall", val);
    }

    /**
     * Check is the first time close has been clicked (Will return 'true', if the user has not yet closed the application)
     * @return
     */
    public boolean isFirstTimeClose() {
        // Defaults to true, so a fresh install reports a first close until
        // setFirstTimeClose(false) is stored.
        return this.prefs.getBoolean("firstTimeClose", SettingsUtil.getInstance().getSetting("firstTimeClose", true));
    }

    /**
     * Sets if this is the first time the close button has been clicked
     * @param val The new value
     */
    public void setFirstTimeClose(boolean val) {
        this.prefs.putBoolean("firstTimeClose", val);
    }

    /**
     * Returns the last tracked version of Touch Portal
     * @return
     */
    public int getFirstTimeNewVersion() {
        // Returns 0 when neither the preference nor the setting holds a number.
        return this.prefs.getInt("firstTimeNewVersion", SettingsUtil.getInstance().getSetting("firstTimeNewVersion", 0));
    }

    /**
     * Sets the last tracked version of Touch Portal (also stored in the settings)
     * @param val The new value
     */
    public void setFirstTimeNewVersion(int val) {
        // Written to the preference here and to SettingsUtil on the next line. This is the only
        // setter in the class that also updates the settings store, so both sources hold the same
        // number afterwards.
        this.prefs.putInt("firstTimeNewVersion", val);
        SettingsUtil.getInstance().setSetting("firstTimeNewVersion", val);
    }

    /**
     * Checks to check if this is the first time you start touch portal. Will return 'true' if this is the first starttime.
     * @return
     */
    public boolean isFirstTimeStart() {
        // Defaults to true until setFirstTimeStart stores otherwise. Once the preference exists,
        // any settings value for 'firstTimeStart' is no longer read.
        return this.prefs.getBoolean("firstTimeStart", SettingsUtil.getInstance().getSetting("firstTimeStart", true));
    }

    /**
     * Updates the registry, if 'true', then the user has already started touch portal
     * @param val The new value
     */
    public void setFirstTimeStart(boolean val) {
        this.prefs.putBoolean("firstTimeStart", val);
    }

    /**
     * Returns the current tutorial step, that was saved
     */
    public int getTutorialStepStartup() {
        // Steps start at 1 when nothing is stored in either source. The button-setup tutorial
        // below keeps a separate counter under its own key with the same default.
        return this.prefs.getInt("startupTutorialStep", SettingsUtil.getInstance().getSetting("startupTutorialStep", 1));
    }

    /**
     * Updated the current tutorial step, that was saved.
     * @param val The new value
     */
    public void setTutorialStepStartup(int val) {
        this.prefs.putInt("startupTutorialStep", val);
    }

    /**
     * Returns the current tutorial step, that was saved
     */
    public int getTutorialStepButtonSetup() {
        // Separate key from the startup tutorial, so advancing one tutorial does not move the
        // other.
        return this.prefs.getInt("buttonDetailTutorialStep", SettingsUtil.getInstance().getSetting("buttonDetailTutorialStep", 1));
    }

    /**
     * Updated the current tutorial step, that was saved.
     * @param val The new value
     */
    public void setTutorialStepButtonSetup(int val) {
        this.prefs.putInt("buttonDetailTutorialStep", val);
    }

    /**
     * Returns the saved theme, that was previously set (default 1001)
     * This will return the previously showed theme.
     * @return
     */
    public int getTheme() {
        // The preference and the setting both use the key 'colorScheme'. The hard default is 1001.
        return this.prefs.getInt("colorScheme", SettingsUtil.getInstance().getSetting("colorScheme", 1001));
    }

    /**
     * Sets the showed theme, so it can be restored when restarting
     * @param val The new value
     */
    public void setTheme(int val) {
        this.prefs.putInt("colorScheme", val);
    }

    /**
     * Returns the saved value indicates which messages will be displayed on different actions.
     * @return
     */
    public int getActionTheme() {
        // Falls back to the 'actionTheme' setting and then 0.
        return this.prefs.getInt("actionTheme", SettingsUtil.getInstance().getSetting("actionTheme", 0));
    }

    /**
     * Sets the value indicates which messages will be displayed on different actions.
     * @param val The theme
     */
    public void setActionTheme(int val) {
        this.prefs.putInt("actionTheme", val);
    }

    /**
     * Returns the stored uid
     * @return
     */
    public String getUid() {
        // There is no SettingsUtil fallback. An empty string means no uid has been stored yet.
        String result = this.prefs.get("uid", "");
        return result;
    }

    /**
     * Sets the stored uid
     * @param val
     */
    public void setUid(String val) {
        this.prefs.put("uid", val);
    }

    /**
     * Returns the saved keyboard locale (as integer)
     * @return
     */
    public int getKeyboardLocale() {
        // The locale is stored as a plain int with default 0. The caller owns how that number maps
        // to a locale.
        return this.prefs.getInt("keyboard_locale", SettingsUtil.getInstance().getSetting("keyboard_locale", 0));
    }

    /**
     * Sets the keyboard locale used (as integer)
     * @param val
     */
    public void setKeyboardLocale(int val) {
        this.prefs.putInt("keyboard_locale", val);
    }

    /**
     * Returns the width of the last device used to edit
     * @return
     */
    public int getDeviceLastUsedWidth() {
        // Returns -1 when no width has been stored or configured, a value no real width takes.
        // This keeps "never recorded" apart from an actual size. The height getter below follows
        // the same rule.
        return this.prefs.getInt("useDeviceLastWidth", SettingsUtil.getInstance().getSetting("useDeviceLastWidth", -1));
    }

    /**
     * Sets the width of the last device used to edit
     * @param val
     */
    public void setDeviceLastUsedWidth(int val) {
        this.prefs.putInt("useDeviceLastWidth", val);
    }

    /**
     * Returns the height of the last device
     * @return
     */
    public int getDeviceLastUsedHeight() {
        // Same -1 default as the width, under its own key, so width and height can be missing
        // independently.
        return this.prefs.getInt("useDeviceLastHeight", SettingsUtil.getInstance().getSetting("useDeviceLastHeight", -1));
    }

    /**
     * Sets the height of the last device used to edit
     * @param val
     */
    public void setDeviceLastUsedHeight(int val) {
        this.prefs.putInt("useDeviceLastHeight", val);
    }

    /**
     * Returns the last style of the global states list page
     * @return
     */
    public int getGlobalStatesListStyle() {
        // Reads the preference only, with default 1. Unlike most getters, it has no settings
        // fallback.
        return this.prefs.getInt("globalStatesListStyle", 1);
    }

    /**
     * Sets the preferred style of the global state list page
     * @param val The style to set
     */
    public void setGlobalStatesListStyle(int val) {
        this.prefs.putInt("globalStatesListStyle", val);
    }

    /**
     * Returns the international language setup
     * @return
     */
    public String getLanguage() {
        // Returns an empty string when neither the preference nor the setting names a language.
        return this.prefs.get("language", SettingsUtil.getInstance().getSetting("language", ""));
    }

    /**
     * Sets the international language setup
     * @param val
     */
    public void setLanguage(String val) {
        this.prefs.put("language", val);
    }
    

    /**
     * Returns if the preview should use the device App for right side preview
     * @return
     */
    public boolean useDeviceForPreview() {
        // The getter and setDeviceForPreview share the key 'useDeviceForPreview'. The default is
        // false.
        return this.prefs.getBoolean("useDeviceForPreview", SettingsUtil.getInstance().getSetting("useDeviceForPreview", false));
    }

    /**
     * Sets if the preview should use the device App for right side preview
     * @param val The value to save
     */
    public void setDeviceForPreview(boolean val) {
        this.prefs.putBoolean("useDeviceForPreview", val);
    }

    /**
     * Returns if all newly inserted folders should automatically create a back button (default false)
     * @return
     */
    public boolean shouldAutoCreateBackButtons() {
        // Reads the key 'autoCreateBackButtons' with default false. setAutoCreateBackButtons
        // writes the same key.
        return this.prefs.getBoolean("autoCreateBackButtons", SettingsUtil.getInstance().getSetting("autoCreateBackButtons", false));
    }

    /**
     * Defaults to true, unlike the neighbouring flags. The key is 'showCodesAsTags' in both
     * stores.
     */
    public boolean shouldShowCodesAsTags() {
        return this.prefs.getBoolean("showCodesAsTags", SettingsUtil.getInstance().getSetting("showCodesAsTags", true));
    }

    /**
     * Sets if all newly inserted folders should automatically create a back button (default false)
     * @param val The value to save
     */
    public void setAutoCreateBackButtons(boolean val) {
        this.prefs.putBoolean("autoCreateBackButtons", val);
    }

    public void setShowCodesAsTags(boolean val) {
        this.prefs.putBoolean("showCodesAsTags", val);
    }

    /**
     * Returns if we should show counters, if a button has events / states / extensions in it
     * @return
     */
    public boolean shouldShowButtonContentCounters() {
        return this.prefs.getBoolean("showButtonCounters", SettingsUtil.getInstance().getSetting("showButtonCounters", false));
    }

    /**
     * Sets if we should show counters, if a button has events / states / extensions in it
     * @param val The value to save
     */
    public void setShowButtonContentCounters(boolean val) {
        this.prefs.putBoolean("showButtonCounters", val);
    }

    /**
     * Returns if we should navigate automatically when selecting a button in normal button edit (false by default)
     * @return
     */
    public boolean shouldAutoNavigateWhenEditing() {
        // Reads the preference only, with default false. The mode read by
        // getAutoNavigateWhenEditingMode is stored separately and keeps its value when this flag
        // is off.
        return this.prefs.getBoolean("autoNavWhenEdit", false);
    }

    /**
     * Sets if we should navigate automatically when selecting a button in normal button edit (false by default)
     * @param val The value to save
     */
    public void setAutoNavigateWhenEditing(boolean val) {
        this.prefs.putBoolean("autoNavWhenEdit", val);
    }

    /**
     * Returns the mode of automatic navigation when selecting a button in normal button edit (1 by default)
     * @return
     */
    public int getAutoNavigateWhenEditingMode() {
        // Reads the preference only, with default 1.
        return this.prefs.getInt("autoNavWhenEditMode", 1);
    }

    /**
     * Sets the mode of automatic navigation when selecting a button in normal button edit (1 by default)
     * @param val The value to save
     */
    public void setAutoNavigateWhenEditingMode(int val) {
        this.prefs.putInt("autoNavWhenEditMode", val);
    }
    

    /**
     * Returns the list of non-visible categories (used in'manage categories') (1/0)
     * @return
     */
    public String getCategoryVisibilities() {
        // Follows the usual string pattern of preference, then setting, then empty string. The
        // slider and dial variants below read the preference only, with an empty default.
        return this.prefs.get("Category_visibilities", SettingsUtil.getInstance().getSetting("Category_visibilities", ""));
    }

    /**
     * Sets the list of non-visible categories (used in'manage categories') (1/0)
     * @param val The value to save
     */
    public void setCategoryVisibilities(String val) {
        this.prefs.put("Category_visibilities", val);
    }

    /**
     * Returns the list of non-visible categories for sliders (used in'manage categories') (1/0)
     * @return
     */
    public String getCategoryVisibilitiesSliders() {
        // There is no settings fallback here. An empty string means nothing has been saved for
        // sliders.
        return this.prefs.get("Category_visibilities_sliders", "");
    }

    /**
     * Sets the list of non-visible categories for sliders (used in'manage categories') (1/0)
     * @param val The value to save
     */
    public void setCategoryVisibilitiesSliders(String val) {
        this.prefs.put("Category_visibilities_sliders", val);
    }

    /**
     * Returns the list of non-visible categories for dials (used in'manage categories') (1/0)
     * @return
     */
    public String getCategoryVisibilitiesDials() {
        // Works like the slider variant under its own key, so the three category lists are stored
        // independently.
        return this.prefs.get("Category_visibilities_dials", "");
    }

    /**
     * Sets the list of non-visible categories for dials (used in'manage categories') (1/0)
     * @param val The value to save
     */
    public void setCategoryVisibilitiesDials(String val) {
        this.prefs.put("Category_visibilities_dials", val);
    }

    /**
     * Sets the last used width of the category lists
     * @param screenId The screen id
     * @param val The value to save
     */
    public void setCategoryWidth(int screenId, int val) {
        // Uses one key per screen: screenId 2 writes 'catListWidth_2', so each screen keeps its
        // own width. getCategoryWidth reads the same pattern with default 300.
        this.prefs.putInt("catListWidth_" + screenId, val);
    }

    /**
     * Returns the last used width of the category lists (default 300)
     * @param screenId The screen id
     */
    public int getCategoryWidth(int screenId) {
        // An unknown screenId simply returns 300, because no key exists for it.
        return this.prefs.getInt("catListWidth_" + screenId, 300);
    }

    /**
     * Returns the list of trusted plugins, that user has trusted by default
     * @return
     */
    public String getTrustedPlugins() {
        // Holds comma-separated plugin ids under the key 'c001', falling back to the setting of
        // the same key. isPluginTrusted, trustPlugin and revokePlugin all work on this one string.
        return this.prefs.get("c001", SettingsUtil.getInstance().getSetting("c001", ""));
    }

    /**
     * Sets the list of trusted by default plugin ids
     * @param val The value to save
     */
    public void setTrustedPlugins(String val) {
        // The argument replaces the whole stored list. Callers building on the current list must
        // read it first, as trustPlugin does.
        this.prefs.put("c001", val);
    }

    /**
     * Overwrites the list of trusted plugin ids
     * @param val The value to save
     */
    public void untrustPlugin(String val) {
        // Writes the same key as setTrustedPlugins. The argument replaces the whole list rather
        // than naming one id to remove. revokePlugin is the method that removes a single id.
        this.prefs.put("c001", val);
    }

    /**
     * Returns the list of mobile devices granting access to the mobile app
     * @return
     */
    public String getSecuredAllowed() {
        // This is the older allowed-device format: codes separated by '|'.
        // isCommunicationAllowedBy reads it only while the newer 'SecureConnectionData' value is
        // empty, and addAllowedAppId converts it into that value.
        return this.prefs.get("SecureAllowed", SettingsUtil.getInstance().getSetting("SecureAllowed", ""));
    }

    /**
     * Sets the list of mobile devices granting access to the mobile app
     * @param val The volue to set
     */
    public void setSecuredAllowed(String val) {
        this.prefs.put("SecureAllowed", val);
    }

    /**
     * Returns the security state of the client connection
     * @return
     */
    public boolean isSecuredClientConnection() {
        // Reads the key 'isSecured' in both stores, with default false.
        return this.prefs.getBoolean("isSecured", SettingsUtil.getInstance().getSetting("isSecured", false));
    }

    /**
     * Saves the security state of the client connection
     * @param val Thes value to set
     */
    public void setSecuredClientConnection(boolean val) {
        this.prefs.putBoolean("isSecured", val);
    }

    /**
     * Returns the log tag to use
     * @return
     */
    public String getLogTag() {
        // Reads the preference only, with default 'All'.
        return this.prefs.get("logTag", "All");
    }

    /**
     * Sets the log tag to use
     * @param val
     */
    public void setLogTag(String val) {
        this.prefs.put("logTag", val);
    }

    /**
     * Returns the log level to push to the log
     * @return
     */
    public int getLogLevel() {
        // Falls back to the 'logLevel' setting and then 0.
        return this.prefs.getInt("logLevel", SettingsUtil.getInstance().getSetting("logLevel", 0));
    }

    /**
     * Sets the log level to push to the log
     * @param val Log level to set
     */
    public void setLogLevel(int val) {
        this.prefs.putInt("logLevel", val);
    }

    /**
     * Sets the width of the left section of the touch button edit screen
     * @param val New Widht
     */
    public void setTouchButtonEditScreenLeftSectionWidth(int val) {
        this.prefs.putInt("touchButtonLeftAreaWidth", val);
    }

    /**
     * Returns the width of the left section of the touch button edit screen (default 250)
     */
    public int getTouchButtonEditScreenLeftSectionWidth() {
        // Reads the preference only, with default 250. The setter above writes the same key.
        return this.prefs.getInt("touchButtonLeftAreaWidth", 250);
    }

    /**
     * Returns the Android app version of the last connected device
     */
    public int getLastConnectedDeviceAndroidAppVersion() {
        // Reads the preference only, with default 1 when no device version has been recorded.
        return this.prefs.getInt("lastAndroidAppVersion", 1);
    }

    /**
     * Sets the Android app version of the last connected device
     * @param val New value
     */
    public void setLastConnectedDeviceAndroidAppVersion(int val) {
        this.prefs.putInt("lastAndroidAppVersion", val);
    }

    /**
     * Returns the last saved state of a window
     */
    public String getWindowState(String windowId) {
        // The key is 'windowState' followed directly by the id, so id 'main' uses
        // 'windowStatemain'. The '{}' default keeps the result parseable as an empty JSON object
        // when nothing was saved.
        return this.prefs.get("windowState" + windowId, "{}");
    }

    /**
     * Saves the current window state
     */
    public void setWindowState(String windowId, String dataJson) {
        this.prefs.put("windowState" + windowId, dataJson);
    }

    /**
     * Returns the last connection type
     */
    public String getLastUsedConnectionType() {
        // Falls back to the setting of the same key and then the text 'WIFI'.
        return this.prefs.get("lastUsedConnectionType", SettingsUtil.getInstance().getSetting("lastUsedConnectionType", "WIFI"));
    }

    /**
     * Saves the current connection type
     * @param val The value to set
     */
    public void setLastUsedConnectionType(String val) {
        this.prefs.put("lastUsedConnectionType", val);
    }

    /**
     * Returns the last path used to load or save a file in th button editor (audio)
     */
    public String getLastPathAudio() {
        // This and the following last-path getters each fall back to the setting of the same key,
        // then an empty string. clearCache removes all of these keys, after which the fallback
        // applies again.
        return this.prefs.get("lastPathAudio", SettingsUtil.getInstance().getSetting("lastPathAudio", ""));
    }

    /**
     * Saves the current the last path used to load or save a file in th button editor (audio)
     */
    public void setLastPathAudio(String val) {
        this.prefs.put("lastPathAudio", val);
    }

    /**
     * Returns the last path used to load or save a file in th button editor (program)
     */
    public String getLastPathStartApp() {
        // Shares the last-path pattern. setLastPathStartApp writes the same key
        // 'lastPathStartApp'.
        return this.prefs.get("lastPathStartApp", SettingsUtil.getInstance().getSetting("lastPathStartApp", ""));
    }

    /**
     * Saves the current the last path used to load or save a file in th button editor (program)
     * @param val The value to set
     */
    public void setLastPathStartApp(String val) {
        this.prefs.put("lastPathStartApp", val);
    }

    /**
     * Returns the last path used to load or save a file in th button editor (program icon)
     */
    public String getLastPathIcon() {
        return this.prefs.get("lastPathIcon", SettingsUtil.getInstance().getSetting("lastPathIcon", ""));
    }

    /**
     * Saves the current the last path used to load or save a file in th button edito (program icon)
     * @param val The value to set
     */
    public void setLastPathIcon(String val) {
        this.prefs.put("lastPathIcon", val);
    }

    /**
     * Returns the last path used to load or save a file in th button editor (folder / file paths)
     */
    public String getLastPathFolder() {
        // The preference key is 'lastFolderPath', not 'lastPathFolder'. The setter and clearCache
        // use that same key.
        return this.prefs.get("lastFolderPath", SettingsUtil.getInstance().getSetting("lastFolderPath", ""));
    }

    /**
     * Saves the current the last path used to load or save a file in th button edit (folder / file path)
     * @param val The value to set
     */
    public void setLastPathFolder(String val) {
        this.prefs.put("lastFolderPath", val);
    }

    /**
     * Returns the last path used to load or save a file in th button editor (scripts)
     */
    public String getLastPathScript() {
        // The key is 'lastScriptPath', and clearCache removes it by that name.
        return this.prefs.get("lastScriptPath", SettingsUtil.getInstance().getSetting("lastScriptPath", ""));
    }

    /**
     * Saves the current the last path used to load or save a file in th button edit (scripts)
     * @param val The value to set
     */
    public void setLastPathScript(String val) {
        this.prefs.put("lastScriptPath", val);
    }

    /**
     * Returns the last path used to load or save a file in th button editor (background)
     */
    public String getLastPathBackground() {
        // The key is 'lastBgPath', matching the setter and clearCache.
        return this.prefs.get("lastBgPath", SettingsUtil.getInstance().getSetting("lastBgPath", ""));
    }

    /**
     * Saves the current the last path used to load or save a file in th button edit (background)
     * @param val The value to set
     */
    public void setLastPathBackground(String val) {
        this.prefs.put("lastBgPath", val);
    }

    /**
     * Returns the most recently used iconpack
     */
    public String getLastUsedIconPack(String defVal) {
        // The caller supplies the final default, which is passed through to SettingsUtil. The
        // result is that default only when neither store has a value.
        return this.prefs.get("lastUsedIconPack", SettingsUtil.getInstance().getSetting("lastUsedIconPack", defVal));
    }

    /**
     * Saves the most recently used iconpack
     * @param val The value to set
     */
    public void setLastUsedIconPack(String val) {
        this.prefs.put("lastUsedIconPack", val);
    }

    /**
     * Returns the last path used to load or save a file in the flows
     */
    public String getLastPathIfFile() {
        // The key is 'lastUsedIfFileLocation', with an empty default.
        return this.prefs.get("lastUsedIfFileLocation", SettingsUtil.getInstance().getSetting("lastUsedIfFileLocation", ""));
    }

    /**
     * Saves the last path used to load or save a file in the flows
     * @param val The value to set
     */
    public void setLastPathIfFile(String val) {
        this.prefs.put("lastUsedIfFileLocation", val);
    }

    /**
     * Returns the last path used to load or save a for the clipboard
     */
    public String getLastPathFileClipboard() {
        return this.prefs.get("lastUsedFileClipboardLocation", SettingsUtil.getInstance().getSetting("lastUsedFileClipboardLocation", ""));
    }

    /**
     * Saves the last path used to load or save a for the clipboard
     * @param val The value to set
     */
    public void setLastPathFileClipboard(String val) {
        this.prefs.put("lastUsedFileClipboardLocation", val);
    }

    /**
     * Returns the last path used to load or save a for the clipboard
     */
    public String getLastPathImageClipboard() {
        return this.prefs.get("lastUsedImageClipboardLocation", SettingsUtil.getInstance().getSetting("lastUsedImageClipboardLocation", ""));
    }

    /**
     * Saves the last path used to load or save a for the clipboard
     * @param val The value to set
     */
    public void setLastPathImageClipboard(String val) {
        this.prefs.put("lastUsedImageClipboardLocation", val);
    }

    /**
     * Returns the last path used to load or save a file in the file read / write flows
     */
    public String getLastPathFileIo() {
        return this.prefs.get("lastUsedFileIoLocation", SettingsUtil.getInstance().getSetting("lastUsedFileIoLocation", ""));
    }

    /**
     * Saves the last path used to load or save a file in the file read / write flows
     * @param val The value to set
     */
    public void setLastPathFileIo(String val) {
        this.prefs.put("lastUsedFileIoLocation", val);
    }

    /**
     * Returns the last path used to load or save a file
     */
    public String getLastPathFile() {
        // This general file path is kept apart from the flow, clipboard and file-io paths above,
        // so each dialog remembers its own location.
        return this.prefs.get("lastUsedFileLocation", SettingsUtil.getInstance().getSetting("lastUsedFileLocation", ""));
    }

    /**
     * Saves the last path used to load or save a file
     * @param val The value to set
     */
    public void setLastPathFile(String val) {
        this.prefs.put("lastUsedFileLocation", val);
    }

    /**
     * Returns the last path used to load a page
     */
    public String getLastPathPageImport() {
        // The key is 'lastUsedPageLocation', which clearCache also removes.
        return this.prefs.get("lastUsedPageLocation", SettingsUtil.getInstance().getSetting("lastUsedPageLocation", ""));
    }

    /**
     * Saves the last path used to a page
     * @param val The value to set
     */
    public void setLastPathPageImport(String val) {
        this.prefs.put("lastUsedPageLocation", val);
    }

    /**
     * Returns the current twitch access token
     */
    public String getTwitchAccessToken() {
        // Reads the preference first and then the setting of the same key, with an empty default.
        // The setter writes the preference only.
        return this.prefs.get("TWITCH_ACCESSTOKEN", SettingsUtil.getInstance().getSetting("TWITCH_ACCESSTOKEN", ""));
    }

    /**
     * Saves the new twitch access token
     * @param val The value to set
     */
    public void setTwitchAccessToken(String val) {
        this.prefs.put("TWITCH_ACCESSTOKEN", val);
    }

    /**
     * Returns the current twitch user id
     */
    public String getTwitchUserId() {
        // Defaults to '0000' when neither store has a value.
        return this.prefs.get("TWITCH_USERID", SettingsUtil.getInstance().getSetting("TWITCH_USERID", "0000"));
    }

    /**
     * Saves the new current twitch user id
     * @param val The value to set
     */
    public void setTwitchUserId(String val) {
        this.prefs.put("TWITCH_USERID", val);
    }

    /**
     * Returns the current twitch user name
     */
    public String getTwitchDisplayName() {
        return this.prefs.get("TWITCH_DISPLAY_NAME", SettingsUtil.getInstance().getSetting("TWITCH_DISPLAY_NAME", ""));
    }

    /**
     * Saves the new current twitch user name
     * @param val The value to set
     */
    public void setTwitchDisplayName(String val) {
        this.prefs.put("TWITCH_DISPLAY_NAME", val);
    }

    /**
     * Returns the current twitch login name
     */
    public String getTwitchLoginName() {
        return this.prefs.get("TWITCH_LOGIN_NAME", SettingsUtil.getInstance().getSetting("TWITCH_LOGIN_NAME", "Touch Portal Error"));
    }

    /**
     * Saves the new current twitch login name
     * @param val The value to set
     */
    public void setTwitchLoginName(String val) {
        this.prefs.put("TWITCH_LOGIN_NAME", val);
    }

    /**
     * Returns the if the Twitch connector has been used
     * @return
     */
    public boolean isTwitchUsed() {
        // The connector "used" flags from here on are preference-only booleans under short keys.
        // They default to false, and each setter writes the same key its getter reads.
        return this.prefs.getBoolean("twitch1", false);
    }

    /**
     * Sets the if the Twitch connector has been used
     * @param isUsed
     */
    public void setTwitchUsed(boolean isUsed) {
        this.prefs.putBoolean("twitch1", isUsed);
    }

    /**
     * Returns the current Hue bridge IP address
     */
    public String getHueBridgeIp() {
        // Follows the usual pattern of preference, then setting, then empty string. The name and
        // connected-bridge list below use separate keys.
        return this.prefs.get("Philips_Hue_Bridge_Ip", SettingsUtil.getInstance().getSetting("Philips_Hue_Bridge_Ip", ""));
    }

    /**
     * Sets the new current Hue bridge IP address
     * @param val The value

     */
    public void setHueBridgeIp(String val) {
        this.prefs.put("Philips_Hue_Bridge_Ip", val);
    }

    /**
     * Returns the current Hue bridge name
     */
    public String getHueBridgeName() {
        return this.prefs.get("Philips_Hue_Bridge_Name", SettingsUtil.getInstance().getSetting("Philips_Hue_Bridge_Name", ""));
    }

    /**
     * Sets the new current Hue bridge name
     * @param val The value
     */
    public void setHueBridgeName(String val) {
        this.prefs.put("Philips_Hue_Bridge_Name", val);
    }

    /**
     * Returns the list of connected bridges (Hue)
     */
    public String getHueConnectedBridges() {
        // The list is kept as one string. This class does not parse it.
        return this.prefs.get("Philips_Hue_Connected_Bridges", SettingsUtil.getInstance().getSetting("Philips_Hue_Connected_Bridges", ""));
    }

    /**
     * Saves the new list of hue bridges
     * @param val The value
     */
    public void setHueConnectedBridges(String val) {
        this.prefs.put("Philips_Hue_Connected_Bridges", val);
    }

    /**
     * Returns if the Hue connector has been used
     * @return
     */
    public boolean isHueUsed() {
        return this.prefs.getBoolean("hue1", false);
    }

    /**
     * Sets the if the Hue connector has been used
     * @param isUsed Has been used or not
     */
    public void setHueUsed(boolean isUsed) {
        this.prefs.putBoolean("hue1", isUsed);
    }

    /**
     * Returns if the SE.live integrationc onnector has been used
     * @return
     */
    public boolean isSELiveUsed() {
        return this.prefs.getBoolean("selive1", false);
    }

    /**
     * Sets the if the SE.live connector has been used
     * @param isUsed
     */
    public void setSELiveUsed(boolean isUsed) {
        this.prefs.putBoolean("selive1", isUsed);
    }

    /**
     * Returns the current OBS IP address
     */
    public String getObsIp() {
        // The host defaults to 'localhost' and the port below to 4455 when neither store has a
        // value.
        return this.prefs.get("obsWebsocketIp", SettingsUtil.getInstance().getSetting("obsWebsocketIp", "localhost"));
    }

    /**
     * Saves the new current OBS IP address
     */
    public void setObsIp(String val) {
        this.prefs.put("obsWebsocketIp", val);
    }

    /**
     * Returns the current OBS Port
     */
    public int getObsPort() {
        return this.prefs.getInt("obsWebsocketPort", SettingsUtil.getInstance().getSetting("obsWebsocketPort", 4455));
    }

    /**
     * Saves the new current OBS Port
     */
    public void setObsPort(int val) {
        this.prefs.putInt("obsWebsocketPort", val);
    }

    /**
     * Returns the current OBS Password
     */
    public String getObsPassword() {
        // Returned exactly as stored, with an empty default.
        return this.prefs.get("obsWebsocketPassword", SettingsUtil.getInstance().getSetting("obsWebsocketPassword", ""));
    }

    /**
     * Saves the new current OBS Password
     */
    public void setObsPassword(String val) {
        this.prefs.put("obsWebsocketPassword", val);
    }

    /**
     * Returns if OBS should auto-connect on startup
     */
    public boolean isObsAutoStart() {
        // The key is 'obsAutoConnect' in both stores, and setObsAutoStart writes it. The default
        // is false.
        return this.prefs.getBoolean("obsAutoConnect", SettingsUtil.getInstance().getSetting("obsAutoConnect", false));
    }

    /**
     * Enables / Disables automatic connection to OBS at startup
     * @param val
     */
    public void setObsAutoStart(boolean val) {
        this.prefs.putBoolean("obsAutoConnect", val);
    }

    /**
     * Returns if the OBS connector has been used
     * @return
     */
    public boolean isObsUsed() {
        return this.prefs.getBoolean("obs1", false);
    }

    /**
     * Sets the if the OBS connector has been used
     * @param isUsed
     */
    public void setObsUsed(boolean isUsed) {
        this.prefs.putBoolean("obs1", isUsed);
    }

    /**
     * Returns the current Photoshop IP address
     */
    public String getPhotoshopIp() {
        return this.prefs.get("photoshopIp", SettingsUtil.getInstance().getSetting("photoshopIp", "127.0.0.1"));
    }

    /**
     * Saves the new current Photoshop IP address
     * @param val
     */
    public void setPhotoshopIp(String val) {
        this.prefs.put("photoshopIp", val);
    }

    /**
     * Returns the current Photoshop Port
     * @return
     */
    public int getPhotoshopPort() {
        return this.prefs.getInt("photoshopPort", SettingsUtil.getInstance().getSetting("photoshopPort", 49494));
    }

    /**
     * Saves the new current Photoshop Port
     * @param val
     */
    public void setPhotoshopPort(int val) {
        this.prefs.putInt("photoshopPort", val);
    }

    /**
     * Returns the current Photoshop Password
     * @return
     */
    public String getPhotoshopPassword() {
        return this.prefs.get("photoshopPassword", SettingsUtil.getInstance().getSetting("photoshopPassword", ""));
    }

    /**
     * Saves the new current Photoshop Password
     * @param val
     */
    public void setPhotoshopPassword(String val) {
        this.prefs.put("photoshopPassword", val);
    }

    /**
     * Returns if the Photoshop connector has been used
     * @return
     */
    public boolean isPhotoshopUsed() {
        return this.prefs.getBoolean("ps1", false);
    }

    /**
     * Sets the if the Photoshop connector has been used
     * @param isUsed
     */
    public void setPhotoshopUsed(boolean isUsed) {
        this.prefs.putBoolean("ps1", isUsed);
    }

    /**
     * Returns if the Lightroom connector has been used
     * @return
     */
    public boolean isLightroomUsed() {
        return this.prefs.getBoolean("lr1", false);
    }

    /**
     * Sets the if the Lightroom connector has been used
     * @param isUsed
     */
    public void setLightroomUsed(boolean isUsed) {
        this.prefs.putBoolean("lr1", isUsed);
    }

    /**
     * Returns if the Lightroom connector is enabled
     * @return
     */
    public boolean getLightroomEnabled() {
        // This flag is separate from isLightroomUsed. Both are preference only with default false.
        return this.prefs.getBoolean("lrEnabled", false);
    }

    /**
     * Sets if the Lightroom connector is enabled
     * @param isUsed
     */
    public void setLightroomEnabled(boolean isUsed) {
        this.prefs.putBoolean("lrEnabled", isUsed);
    }

    /**
     * Returns the port used for the XSplit connector
     */
    public int getXsplitPort() {
        // Falls back to the 'xsplitPort' setting and then 8889. setXsplitPort writes the
        // preference only.
        return this.prefs.getInt("xsplitPort", SettingsUtil.getInstance().getSetting("xsplitPort", 8889));
    }

    public void setXsplitPort(int val) {
        this.prefs.putInt("xsplitPort", val);
    }

    /**
     * Returns if the XSplit connector has been used
     * @return
     */
    public boolean isXSplitUsed() {
        return this.prefs.getBoolean("xsplit1", false);
    }

    /**
     * Sets the if the XSplit connector has been used
     * @param isUsed
     */
    public void setXSplitUsed(boolean isUsed) {
        this.prefs.putBoolean("xsplit1", isUsed);
    }

    /**
     * Returns if the SLobs connector has been used
     * @return
     */
    public boolean isSlobsUsed() {
        return this.prefs.getBoolean("slobs1", false);
    }

    /**
     * Sets the if the SLobs connector has been used
     * @param isUsed
     */
    public void setSlobsUsed(boolean isUsed) {
        this.prefs.putBoolean("slobs1", isUsed);
    }

    /**
     * Saves the logging settings / filters as JSON string
     * @param output
     */
    public void setLogSettings(String output) {
        this.prefs.put("logSettings", output);
    }

    /**
     * Returns the logging settings / filters as JSON string
     */
    public String getLogSettings() {
        // Returns an empty string when no filter settings have been saved, so callers must handle
        // it as "nothing configured" rather than as JSON.
        return this.prefs.get("logSettings", "");
    }

    /**
     * Returns if the adding additional information to the plugin output is enabled
     */
    public boolean getLogPluginOutput() {
        // The key is 'logPluginInformation', which setLogPluginInformation also writes. The
        // default is false.
        return this.prefs.getBoolean("logPluginInformation", false);
    }

    /**
     * Enables or disables the ability to add information to the plugin output
     * @param isOn
     */
    public void setLogPluginInformation(boolean isOn) {
        this.prefs.putBoolean("logPluginInformation", isOn);
    }

    /**
     * Confirms if the plugin with this specific id is trusted
     * @param id
     * @return
     */
    public boolean isPluginTrusted(String id) {
        // Delegates to listContainsEntry with ',' as the separator. A blank or null id is never
        // trusted. Example: stored 'a, b' with id 'b' splits into 'a' and ' b'; trimming ' b'
        // gives 'b', so the result is true.
        String trustedPlugins = this.getTrustedPlugins();
        if (listContainsEntry(trustedPlugins, ",", id)) {
            return true;
        }
        return false;
    }

    /**
     * Splits list on separatorRegex, which is a regular expression, so a literal pipe must be
     * passed escaped as "\\|". Entries are trimmed but value is not, and the comparison is
     * case-sensitive. A null list, or a null or blank value, gives false.
     */
    private static boolean listContainsEntry(String list, String separatorRegex, String value) {
        if (list == null || value == null || value.trim().isEmpty()) {
            return false;
        }
        for (String entry : list.split(separatorRegex)) {
            if (entry.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Internally trusts a plugin with a specific id
     * @param id
     */
    public void trustPlugin(String id) {
        // Appends without checking for an existing entry, so trusting the same id twice stores it
        // twice. Example: '' becomes 'x', 'a' becomes 'a,x', and 'a,' becomes 'a,,x', which the
        // final replace turns into 'a,x'.
        String trustedPlugins = this.getTrustedPlugins();
        if (trustedPlugins.trim().isEmpty()) {
            trustedPlugins = id;
        } else {
            trustedPlugins = trustedPlugins + "," + id;
        }
        this.setTrustedPlugins(trustedPlugins.replace(",,", ","));
    }

    /**
     * Removes a plugin from the internal trusted list
     * @param id
     */
    public void revokePlugin(String id) {
        String trustedPlugins = this.getTrustedPlugins();
        // Removes every entry whose trimmed text equals id, then doubled commas are collapsed
        // once. Example: removing 'b' from 'a,b,c' gives 'a,c', and an entry such as 'bb' is kept.
        String kept = "";
        for (String entry : trustedPlugins.split(",")) {
            if (!entry.trim().equals(id)) {
                kept = kept.isEmpty() ? entry : kept + "," + entry;
            }
        }
        trustedPlugins = kept;
        
        this.setTrustedPlugins(trustedPlugins.replace(",,", ","));
    }

    /**
     * This is the newer allowed-device list: an encrypted JSON array of objects with 'name' and
     * 'code'. Within this class it is decrypted and encrypted only through CryptoUtils.
     */
    public String getSecuredAllowedV2() {
        return this.prefs.get("SecureConnectionData", SettingsUtil.getInstance().getSetting("SecureConnectionData", ""));
    }

    public void setSecuredAllowedV2(String val) {
        this.prefs.put("SecureConnectionData", val);
    }

    /**
     * The format is chosen by whether the encrypted list is empty. With no list, the old
     * '|'-separated codes are searched with an exact, case-sensitive match. Otherwise the list is
     * decrypted and parsed, and each entry's 'code' is compared ignoring case.
     */
    public boolean isCommunicationAllowedBy(String name, String code) {
        String secureData = this.getSecuredAllowedV2();
        JSONArray allowedData = new JSONArray();

        if (secureData == null || secureData.trim().isEmpty()) {
            // OLD
            String oldCodes = this.getSecuredAllowed();
            return listContainsEntry(oldCodes, "\\|", code);
        } else {
            // New method
            try {
                secureData = CryptoUtils.decrypt(secureData);
            } catch (Exception e) {
            }
            // A blank or null code is rejected here for the new format. In the old-format branch,
            // listContainsEntry rejects it instead.
            if (code == null || code.trim().isEmpty()) {
                return false;
            }
            // Parsing runs on every call. The list is not cached, so a change saved by
            // addAllowedAppId is seen on the next check.
            allowedData = new JSONArray(secureData);
            for (int i = 0; i < allowedData.length(); i++) {
                if (allowedData.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * On the first call with no encrypted list, it migrates the old data. Each old code becomes an
     * entry named 'Mobile Device', the new device is added, and the combined list is encrypted
     * into 'SecureConnectionData'. After that, isCommunicationAllowedBy reads only the new list,
     * and the old key is left unchanged. Any exception ends the call with nothing saved.
     */
    public void addAllowedAppId(String deviceName, String secureCode) {
        try {
            String secureData = this.getSecuredAllowedV2();
            JSONArray allowedData = new JSONArray();

            if (secureData == null || secureData.trim().isEmpty()) {
                // Use old method, and convert
                // OLD
                String oldCodes = this.getSecuredAllowed();

                // Cleanup
                oldCodes = oldCodes.replace("||", "|");
                // Each replace pass turns non-overlapping '||' pairs into '|', so a run of
                // separators roughly halves per pass. Example: 'a||||b' becomes 'a||b' after one
                // pass and 'a|b' after the next.
                oldCodes = oldCodes.replace("||", "|");
                oldCodes = oldCodes.replace("||", "|");
                oldCodes = oldCodes.replace("||", "|");
                // split drops trailing empty strings, and the check below drops leading or inner
                // blanks. So 'ab|cd|' yields only 'ab' and 'cd'.
                for (String code : oldCodes.split("\\|")) {
                    if (code != null && !code.trim().isEmpty() && !code.equalsIgnoreCase("|")) {
                        JSONObject newObj = new JSONObject();
                        newObj.put("name", "Mobile Device");
                        newObj.put("code", code);
                        allowedData.put(newObj);
                    }
                }

                // This decision matches whole entries of the cleaned old string, not the per-entry
                // list built above.
                if (!listContainsEntry(oldCodes, "\\|", secureCode)) {
                    JSONObject newObj = new JSONObject();
                    newObj.put("name", deviceName);
                    newObj.put("code", secureCode);
                    allowedData.put(newObj);
                }
                
            } else {
                secureData = CryptoUtils.decrypt(secureData);
                allowedData = new JSONArray(secureData);
                // A code already in the list, compared ignoring case, returns before anything is
                // written. Adding the same device twice therefore leaves one entry.
                for (int i = 0; i < allowedData.length(); i++) {
                    if (allowedData.getJSONObject(i).getString("code").equalsIgnoreCase(secureCode)) {
                        return;
                    }
                }
                JSONObject newObj = new JSONObject();
                newObj.put("name", deviceName);
                newObj.put("code", secureCode);
                allowedData.put(newObj);
            }

            // Both branches end with this single encrypted write of the full array, which replaces
            // the previous value.
            this.setSecuredAllowedV2(CryptoUtils.encrypt(allowedData.toString()));
        } catch (Exception e) {
        }
    }

    /**
     * Stores the default Connection Page title (Default page to show for new conntections)
     */
    public void setDefaultPage(String title) {
        this.prefs.put("defaultPage", title);
    }

    /**
     * Returns the default Connection Page title (Default page to show for new conntections)
     */
    public String getDefaultPage() {
        // Returns Api.BASE_TEMPLATE_PATH until a title has been stored.
        return this.prefs.get("defaultPage", Api.BASE_TEMPLATE_PATH);
    }

    /**
     * Returns a plugin custom setting
     * @param pluginName
     * @param name Unique id for the setting
     * @param defaultValue
     * @return
     */
    public String getPluginSetting(String pluginName, String name, String defaultValue) {
        // Each plugin gets a child node named pluginName, created on first access. The standard
        // Preferences rules apply to that name: a '/' is read as a path separator, and an
        // over-long name throws IllegalArgumentException.
        return this.prefs.node(pluginName).get(name, defaultValue);
    }

    /**
     * Sets a plugin custom setting
     * @param pluginName
     * @param name Unique id for the setting
     */
    public void setPluginSetting(String pluginName, String name, String value) {
        // Writes into the same child node that getPluginSetting reads. clearPluginSetting empties
        // it.
        this.prefs.node(pluginName).put(name, value);
    }

    /**
     * Resets the Preferences and sets back to default values
     */
    public void resetToDefault() {
        try {
            // This is diagnostic output. It prints the bridge list before and after the reset,
            // using 'test' as the default so a removed key shows as 'test'.
            System.out.println("Before: " + this.prefs.get("Philips_Hue_Connected_Bridges", "test"));
            // clear() removes this node's keys but not its child nodes, so plugin settings and
            // one-time flags survive. flush and sync then push the removal to the backing store
            // and reload it.
            this.prefs.clear();
            this.prefs.flush();
            this.prefs.sync();
            // The settings store is cleared too. Otherwise the getters would fall back to the old
            // settings values and the reset would not be visible.
            SettingsUtil.getInstance().clearSettings();
            // Fetches the package node again so later accesses go through a freshly obtained
            // handle.
            prefs = Preferences.userNodeForPackage(this.getClass());
            System.out.println("After: " + this.prefs.get("Philips_Hue_Connected_Bridges", "test"));
        } catch (BackingStoreException e) {
            Logger.get().logError("Philips Hue", "Could not reset Touch Portal settings to default values.");
        }
    }

    /**
     * Confirms that the upgrade with this id was enabled on this instance (stored encrypted)
     */
    public boolean hasBeenUsingUpgradeWithId(int upgradeId) {
        // The 'instance_id' value is encrypted JSON of the form {"arr": [ids]}. It is decrypted
        // and parsed, and each element is compared as an Integer. Any failure, such as bad
        // ciphertext, a missing 'arr' or a non-integer element, is logged with a code and reported
        // as false.
        String instance = this.prefs.get("instance_id", "");
        if (!instance.trim().isEmpty()) {
            try {
                JSONObject data = new JSONObject(CryptoUtils.decrypt(instance));
                JSONArray dataArray = data.getJSONArray("arr");
                if (dataArray != null) {
                    for (Object val : dataArray) {
                        if ((Integer) val == upgradeId) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.get().logError("System", "Errorcode: 267a001");
            }
        }
        return false;
    }

    /**
     * Records that the upgrade with this id was enabled on this instance (stored encrypted)
     */
    public void setIsUsingUpgradeWithId(int upgradeId) {
        // When a value exists, the id is appended only if absent, and the re-encrypted JSON is
        // flushed at once through forceUpdatingPrefStore. With nothing stored yet, the else branch
        // writes an encrypted object whose 'arr' holds this id and flushes it.
        String instance = this.prefs.get("instance_id", "");
        boolean isSet = false;
        if (!instance.trim().isEmpty()) {
            try {
                JSONObject data = new JSONObject(CryptoUtils.decrypt(instance));
                JSONArray dataArray = data.getJSONArray("arr");
                if (dataArray != null) {
                    for (Object val : dataArray) {
                        if ((Integer) val == upgradeId) {
                            isSet = true;
                        }
                    }
                    if (!isSet) {
                        if (dataArray != null) {
                            dataArray.put(upgradeId);
                            this.prefs.put("instance_id", CryptoUtils.encrypt(data.toString()));
                            this.forceUpdatingPrefStore();
                        }
                    }
                }
                // Returns after the existing-value branch whether or not anything changed, so the
                // else branch only runs when no value was stored.
                return;
            } catch (Exception e) {
                Logger.get().logError("System", "Errorcode: 267a002");
                return;
            }
        } else {
            JSONObject json = new JSONObject();
            json.put("arr", new JSONArray().put(upgradeId));
            try {
                this.prefs.put("instance_id", CryptoUtils.encrypt(json.toString()));
                this.forceUpdatingPrefStore();
            } catch (Exception e) {
                Logger.get().logError("System", "Errorcode: 267a003");
            }
        }
    }

    /**
     * flush() writes pending changes to the backing store now, instead of whenever the
     * implementation chooses. Failures only print a stack trace and are not reported to the
     * caller.
     */
    public void forceUpdatingPrefStore() {
        try {
            this.prefs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the previously used mobile OS. Once different OS values have been seen, 3 is stored.
     */
    public void updateMobileOs(int mobileOS) {
        // A stored 0 means nothing is recorded, so the first call stores mobileOS as given. A
        // stored 3 is final. Otherwise a different value stores 3. Example: with 1 stored, a call
        // with 2 stores 3 and a call with 1 keeps 1.
        int os = this.prefs.getInt("mobileOS", 0);
        switch (os) {
            case 0:
                this.prefs.putInt("mobileOS", mobileOS);
                break;
            case 3:
                // Nothing to do here
                return;
            default:
                if (mobileOS != os) {
                    this.prefs.putInt("mobileOS", 3);
                }
                break;
        }
    }

    /**
     * Returns the raw value kept by updateMobileOs, or 0 when nothing has been recorded.
     */
    public int getMobileOsStates() {
        return this.prefs.getInt("mobileOS", 0);
    }

    /**
     * Returns the stored running directory
     */
    public String getRunningDir() {
        return this.prefs.get("rdir", "");
    }

    /**
     * Saves the currently running directory
     * @param runningDir The full path to the runnning Touch Portal version
     */
    public void setRunningDir(String runningDir) {
        this.prefs.put("rdir", runningDir);
    }

    /**
     * Confirms if an action is in the favorites list.
     * 
     * @param actionId
     * @return
     */
    public boolean isActionInFavorites(String actionId) {
        // Entries are stored as '|id|' blocks joined together, so the search wraps the id in
        // pipes. After adding 'a' and 'b' the value is '|a||b|', and 'a' is found as '|a|'.
        return this.prefs.get("favs", "").contains("|" + actionId + "|");
    }

    /**
     * Adds an item to the favorites list (or does nothing if it's already added
     * 
     * @param actionId
     */
    public void addActionToFavorite(String actionId) {
        String current = this.prefs.get("favs", "");
        // A duplicate add returns early, so each id appears at most once.
        if (current.contains("|" + actionId + "|")) {
            return;
        }
        current = current + "|" + actionId + "|";
        this.prefs.put("favs", current);
    }

    /**
     * Removes an item to the favorites list (or does nothing if it's already removed
     * 
     * @param actionId
     */
    public void removeActionToFavorite(String actionId) {
        String current = this.prefs.get("favs", "");
        if (!current.contains("|" + actionId + "|")) {
            return;
        }
        // Removing 'a' from '|a||b|' leaves '|b|'.
        current = current.replace("|" + actionId + "|", "");
        this.prefs.put("favs", current);
    }

    /**
     * Confirms if a category is expanded / flagged as expanded in the categories lists.
     * 
     * @param context
     * @param categoryName -- Internal name
     * @return
     */
    public boolean isExpandedCategory(int context, String categoryName) {
        // Uses the same '|name|' block format as the favourites, kept separately per context under
        // 'cc' plus the number. Context 2, for example, uses 'cc2'.
        return this.prefs.get("cc" + context, "").contains("|" + categoryName + "|");
    }

    /**
     * Sets / resets a category as expanded / not expanded in the categories lists.
     * 
     * @param context
     * @param categoryName -- Internal name
     * @param isExpanded
     */
    public void setExpandedCategory(int context, String categoryName, boolean isExpanded) {
        // Writes only when the state changes. Setting an already-expanded name to true, or an
        // absent name to false, leaves the stored value untouched.
        String current = this.prefs.get("cc" + context, "");
        if (current.contains("|" + categoryName + "|")) {
            if (!isExpanded) {
                current = current.replace("|" + categoryName + "|", "");
                this.prefs.put("cc" + context, current);
            }
        } else {
            if (isExpanded) {
                current = current + "|" + categoryName + "|";
                this.prefs.put("cc" + context, current);
            }
        }
    }

    /**
     * Returns the location of the data folder
     * @return String
     */
    public String getDataFolderLocation() {
        // Falls back to Api.getBaseDir() when no location has been stored.
        return this.prefs.get("baseDir", Api.getBaseDir());
    }

    /**
     * Sets the location of the data folder
     * @param loc
     */
    public void setDataFolderLocation(String loc) {
        this.prefs.put("baseDir", loc);
    }

    /**
     * Returns if the dev tools can be opened or closed
     * @return boolean
     */
    public boolean isDevTools() {
        // Reads the key 'devTools' in both stores, with default false.
        return this.prefs.getBoolean("devTools", SettingsUtil.getInstance().getSetting("devTools", false));
    }

    /**
     * Returns the custom global setting provided with the default value
     * @param key
     * @param def
     * @return String
     */
    public String getCustom(String key, String def) {
        // Unlike getCustom(String, double), there is no SettingsUtil fallback: def is returned
        // directly when the key is missing.
        return this.prefs.get(key, def);
    }

    /**
     * Returns the custom global setting for the premadecontrol themes
     * @return String
     */
    public String getCustomPremadeControlThemes() {
        // The '[]' default keeps the result parseable as an empty JSON array.
        return this.prefs.get("pmcThemes", "[]");
    }

    /**
     * Saves the custom global setting for the premadecontrol themes
     * @param array
     */
    public void setCustomPremadeControlThemes(JSONArray array) {
        this.prefs.put("pmcThemes", array.toString());
    }

    /**
     * Returns a list of default pages to auto-open on connection by type
     * @return ArrayList
     */
    public ArrayList<ConnectionDefaultPage> getConnectionDefaultPages() {
        // Parses the JSON array under 'defPages'. Entries without 'name' are skipped, a missing
        // 'type' falls back to the ordinal of CONNECTION_WITH_DEVICENAME, and a missing 'page'
        // falls back to an empty string. A malformed stored value throws JSONException to the
        // caller.
        ArrayList<ConnectionDefaultPage> result = new ArrayList<>();

        // add all registered values
        String defPages = this.prefs.get("defPages", "[]");
        JSONArray data = new JSONArray(defPages);
        for (int i = 0; i < data.length(); i++) {
            JSONObject conDefPage = data.getJSONObject(i);
            if (conDefPage.has("name")) {
                ConnectionDefaultPage item = new ConnectionDefaultPage(conDefPage.optString("name","Unknown Device"), conDefPage.optInt("type", ConnectionDefaultPage.DefaultPageConnectionType.CONNECTION_WITH_DEVICENAME.ordinal()), conDefPage.optString("page", ""));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Store the default pages to open as soon a user opens a connection (entries without a selected page are skipped)
     */
    public void setConnectionDefaultPages(ArrayList<ConnectionDefaultPage> items) {
        // Entries with a blank selected page are dropped, so clearing a page removes its entry,
        // and the new array replaces the stored value. The type is stored as its enum ordinal, so
        // reordering that enum's constants changes how saved entries read back.
        JSONArray data = new JSONArray();
        for (ConnectionDefaultPage item : items) {
            if (item.getSelectedPage().isBlank()) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("name", item.getId());
            json.put("page", item.getSelectedPage());
            json.put("type", item.getType().ordinal());
            data.put(json);
        }
        this.prefs.put("defPages", data.toString());
    }

    /**
     * Returns if plugins dev tools can be opened or closed
     * @return boolean
     */
    public boolean isPlugTools() {
        return this.prefs.getBoolean("pluginDevTools", SettingsUtil.getInstance().getSetting("pluginDevTools", false));
    }

    /**
     * Clears the set preferences for a specific plugin
     * @param name
     */
    public void clearPluginSetting(String name) {
        try {
            // clear() removes the plugin node's keys, but the empty child node itself remains.
            this.prefs.node(name).clear();
        } catch (BackingStoreException e) {
            Logger.get().logError("PLUGIN DEV TOOLS", "Failed to clear the preferences for this plugin. " + e.getMessage());
        }
    }

    /**
     * Sometimes we want to show a hint only once. Use this method to confirm if we should or not
     * @param val
     * @return boolean
     */
    public boolean isOneTimeOptionOpen(String val) {
        try {
            // Returns true only on the first call for a given val; it then stores 1 under val in
            // the 'onetimes' child node. Example: the first call with 'x' gives true and later
            // calls give false. A child node named val also counts as already seen. On an error
            // the result is false, so the hint is not shown.
            if (this.prefs.node("onetimes").nodeExists(val) || this.prefs.node("onetimes").get(val, null) != null) {
                return false;
            }

            this.prefs.node("onetimes").putInt(val, 1);
            return true;
        } catch (Exception e) {
            System.err.println("OneTimeOption error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Saves the tags to log in a minified String
     * @param tags
     */
    public void setLogTags(String tags) {
        this.prefs.put("logTags", tags);
    }

    /**
     * Returns the tags to log saved version
     * @return String
     */
    public String getLogTags() {
        // The default is a semicolon-separated tag list, used until setLogTags stores another
        // string.
        return this.prefs.get("logTags", "Initializing TP;System;Actions;Connection;Events;Flows;OBS;Pages;Tools;Touch Portal Updater;Services;Values;USB Connection");
    }

    /**
     * Returns the size of the log file (saved int)
     * @return int
     */
    public int getLogSize() {
        // Reads the preference only, with default 400000.
        return this.prefs.getInt("logsize", 400000);
    }

    /**
     * Sets the log size
     * @param size
     */
    public void setLogSize(int size) {
        this.prefs.putInt("logsize", size);
    }

    /**
     * Sets a custom setting with any given name (and saves it)
     */
    public void setCustom(String key, String value) {
        // Writes the raw key with no prefix, so a key that another accessor also uses is
        // overwritten for that accessor too.
        this.prefs.put(key, value);
    }

    /**
     * Returns the custom global setting is regex
     * This can be use for deciding log's use regex mode or not
     * @return boolean
     */
    public boolean isLogsFilterRegex() {
        // Reads the preference only, with default false.
        return this.prefs.getBoolean("isLogsFilterRegex", false);
    }

    /**
     * Sets the custom global setting is regex
     * @param isRegex
     */
    public void setLogsFilterRegex(boolean isRegex) {
        this.prefs.putBoolean("isLogsFilterRegex", isRegex);
    }

    /**
     * Returns the ip to use for network usage
     * This can be overwritten through editing the 'settings.json'
     * @return String
     */
    public String getPluginNetworkIp() {
        // Falls back to the setting of the same key and then an empty string.
        return this.prefs.get("pluginNetworkIp", SettingsUtil.getInstance().getSetting("pluginNetworkIp", ""));
    }

    /**
     * Stores that the provided plugin should not start again
     * @param id 
     */
    public void setPluginStopped(String id) {
        // The value is a JSON array of id strings under 'pluginStopped'. An id already present,
        // matched with an exact case-sensitive equals, returns without writing, so each id appears
        // once.
        JSONArray data = new JSONArray(this.prefs.get("pluginStopped", "[]"));

        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.length(); i++) {
                if (data.get(i).equals(id)) {
                    return;
                }
            }
        }
        data.put(id);
        this.prefs.put("pluginStopped", data.toString());
    }

    /**
     * Returns if the provided plugin should not start again
     * @param id 
     * @return boolean
     */
    public boolean isPluginStopped(String id) {
        // Uses an exact case-sensitive match, while setPluginStarted removes entries ignoring
        // case.
        JSONArray data = new JSONArray(this.prefs.get("pluginStopped", "[]"));

        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.length(); i++) {
                if (data.get(i).equals(id)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Removes the sotred flag indicating that a plugin should be stopped
     * @param id 
     */
    public void setPluginStarted(String id) {
        // Removes every entry equal to id ignoring case, then always rewrites the array, even when
        // nothing matched. Entries are cast to String, so a non-string element throws
        // ClassCastException.
        JSONArray data = new JSONArray(this.prefs.get("pluginStopped", "[]"));

        if (data != null && !data.isEmpty()) {
            for (Iterator iterator = data.iterator(); iterator.hasNext();) {
                String item = (String) iterator.next();
                if (item != null && item.equalsIgnoreCase(id)) {
                    iterator.remove();
                }
            }

        }
        this.prefs.put("pluginStopped", data.toString());
    }

    /**
     * Returns the path to save TP backups to
     */
    public String getBackupsPath() {
        // Returns an empty string until a folder has been chosen.
        return this.prefs.get("backup_folder_location", "");
    }


    /**
     * Sets the path to save TP backups to
     */
    public void setBackupsPath(String path) {
        this.prefs.put("backup_folder_location", path);
    }

    /**
     * 
     * Sets the saved preview ratio for Y/X axis
     * @param ratioYtoX
     */
    public void setPreviewRatio(double ratioYtoX) {
        // putDouble stores the value as text, and getPreviewRatio reads it back as a double.
        this.prefs.putDouble("preview_ratio", ratioYtoX);
    }

    /**
     * 
     * Returns the saved preview ratio for Y/X axis
     * @return double (-1 if not set)
     */
    public double getPreviewRatio() {
        // Returns -1 when no ratio is stored, a value no saved ratio takes.
        return this.prefs.getDouble("preview_ratio", -1);
    }

    /**
     * Updates the record of the highest ever connections at one time, if the new value is higher
     * @param val
     */
    public void updateHighestConnectionsAtOneTimeCountIfHigher(int val) {
        // Stores val only when it is strictly higher than the record under 'fail8', which defaults
        // to 1. With 3 stored, a call with 3 changes nothing and a call with 5 replaces it.
        int current = this.getHighestConnectionsAtOneTimeCount();
        if (val > current) {
            this.prefs.putInt("fail8", val);
        }
    }

    /**
     * Returns the record of the highest ever connections at one time
     * @return
     */
    public int getHighestConnectionsAtOneTimeCount() {
        return this.prefs.getInt("fail8", 1);
    }

    /**
     * Returns if the we are in Expert Mode
     * @return The expert mode (default 'true')
     */
    public boolean isExpertMode() {
        // The precedence is reversed here. The SettingsUtil value for 'isExpertMode' wins, and the
        // stored preference, defaulting to true, is only the fallback passed to it.
        return SettingsUtil.getInstance().getSetting("isExpertMode", this.prefs.getBoolean("isExpertMode", true));
    }

    /**
     * Returns how to handle an incoming connection as client connection
     * @return int
     */
    public int getHandleIncomingConnectionMode() {
        // Reads the preference only, with default 0.
        return this.prefs.getInt("handle_incoming_connection_mode", 0);
    }

    /**
     * Sets how to handle an incoming connection as client connection
     * @param handleIncomingConnectionMode
     */
    public void setHandleIncomingConnectionMode(int handleIncomingConnectionMode) {
        this.prefs.putInt("handle_incoming_connection_mode", handleIncomingConnectionMode);
    }

    /**
     * Sets the saved state of the premade controls pane, which part was expended or collapsed
     * @param val
     */
    public void setPremadeControlsExpandedState(String val) {
        this.prefs.put("premadeControlsExpandedState", val);
    }

    /**
     * Returns the saved state of the premade controls pane, which part was expended or collapsed
     * @return
     */
    public String getPremadeControlsExpandedState() {
        return this.prefs.get("premadeControlsExpandedState", "");
    }

    /**
     * Returns true, if backups should be automatically created
     * @return
     */
    public boolean shouldCreateAutoBackups() {
        // The backup flags here and below are preference only and default to true. Their setters
        // take Boolean, so passing null throws NullPointerException on unboxing.
        return this.prefs.getBoolean("backupsCreateAuto", true);
    }

    /**
     * Enables or disabled automatic backup creation
     * @param value
     */
    public void setCreateAutoBackups(Boolean value) {
        this.prefs.putBoolean("backupsCreateAuto", value);
    }

    /**
     * Returns true, if backups should automatically include the 'plugin' folder
     * @return
     */
    public boolean shouldIncludePluginFolderFromBackups() {
        return this.prefs.getBoolean("backupsIncludePluginFolders", true);
    }

    /**
     * Enables or disabled including the 'plugin' folder for backup creation / restoring
     * @param value
     */
    public void setShouldIncludePluginFolderFromBackups(Boolean value) {
        this.prefs.putBoolean("backupsIncludePluginFolders", value);
    }

    /**
     * Returns true, if backups should automatically include the 'iconpacks' folder
     * @return
     */
    public boolean shouldIncludeIconpacksFolderFromBackups() {
        return this.prefs.getBoolean("backupsIncludeIconpacksFolders", true);
    }

    /**
     * Enables or disabled including the 'iconpacks' folder for backup creation / restoring
     * @param value
     */
    public void setShouldIncludeIconpacksFolderFromBackups(Boolean value) {
        this.prefs.putBoolean("backupsIncludeIconpacksFolders", value);
    }

    /**
     * Returns the position of the Settings Control Bar (default 0)
     * @return
     */
    public int getSettingsControlBarLocation() {
        // Reads the preference only, with default 0.
        return this.prefs.getInt("settingsControlbarLocation", 0);
    }

    /**
     * Sets the position of the Settings Control Bar
     * @param value
     */
    public void setSettingsControlBarLocation(int value) {
        this.prefs.putInt("settingsControlbarLocation", value);
    }

    /**
     * Returns if editors can be corsed by pressing ESC
     * @return
     */
    public boolean shouldEditorsCloseWithEsc() {
        // Defaults to true, so editors close with ESC until false is stored.
        return this.prefs.getBoolean("shouldEditorCloseWithEsc", true);
    }

    /**
     * Sets if editors can be corsed by pressing ESC
     */
    public void setShouldEditorsCloseWithEsc(Boolean value) {
        this.prefs.putBoolean("shouldEditorCloseWithEsc", value);
    }

    public boolean isPluginByIdLogEnabled(String id) {
        // Uses one key per plugin id, 'pluginAllowLog_' followed by the id. Logging counts as
        // enabled until false is stored for that id.
        return this.prefs.getBoolean("pluginAllowLog_" + id, true);
    }

    public void setPluginByIdLogEnabled(String id, boolean selected) {
       this.prefs.putBoolean("pluginAllowLog_"+ id, selected);
    }

    /**
     * Clears the cached data (running dir and last used paths)
     */
    public void clearCache() {
        // Removing the keys, rather than writing empty strings, makes the getters fall back to
        // SettingsUtil and their hard defaults again. The running directory and last icon pack are
        // removed as well, while all other settings stay.
        this.prefs.remove("rdir");
        this.prefs.remove("lastPathAudio");
        this.prefs.remove("lastPathStartApp");
        this.prefs.remove("lastPathIcon");
        this.prefs.remove("lastFolderPath");
        this.prefs.remove("lastScriptPath");
        this.prefs.remove("lastBgPath");
        this.prefs.remove("lastUsedIconPack");
        this.prefs.remove("lastUsedIfFileLocation");
        this.prefs.remove("lastUsedFileClipboardLocation");
        this.prefs.remove("lastUsedImageClipboardLocation");
        this.prefs.remove("lastUsedFileIoLocation");
        this.prefs.remove("lastUsedFileLocation");
        this.prefs.remove("lastUsedPageLocation");
        
    }

    /**
     * Saves the JSON string of the file flows
     * @param val
     */
    public void saveFileFlow(String val) {
       // The string is stored as given under 'fileflows'. getFileFlows returns an empty string,
       // not JSON, when nothing has been saved.
       this.prefs.put("fileflows", val);
    }

    /**
     * Gets the JSON string of the file flows
     */
    public String getFileFlows() {
        return this.prefs.get("fileflows", "");
     }

}
