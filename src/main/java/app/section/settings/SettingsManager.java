/*
 * Lazily created singleton holding the ordered list of settings sections, the default section and
 * the section currently chosen. The first get() builds the instance and calls load(), which fills
 * the list once. getCurrentSettingsSection falls back to the default until
 * updateCurrentSettingsSection stores another section.
 */
package app.section.settings;

import app.section.settings.sections.SettingsSection;
import app.section.settings.sections.SettingsSectionAdobeLightroom;
import app.section.settings.sections.SettingsSectionAdobePhotoshop;
import app.section.settings.sections.SettingsSectionBackups;
import app.section.settings.sections.SettingsSectionGeneral;
import app.section.settings.sections.SettingsSectionInfo;
import app.section.settings.sections.SettingsSectionObs;
import app.section.settings.sections.SettingsSectionPhilipsHue;
import app.section.settings.sections.SettingsSectionSecurity;
import app.section.settings.sections.SettingsSectionTwitch;
import app.section.settings.sections.SettingsSectionVisuals;
import app.section.settings.sections.SettingsSectionXsplit;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsManager {

    /**
     * Package-visible and returned as is by getSettingsList, so callers share this very list and
     * can change it.
     */
    ArrayList<SettingsSection> settingsList = new ArrayList<>();
    private SettingsSection defaultSection = null;
    private SettingsSection currentSection = null;
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    /* This is SingleTon class */
    private static volatile SettingsManager instance;
    private SettingsManager(){}
    public static SettingsManager get() {
        if( instance == null ) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    // load() runs inside the lock, before the instance is published, so no caller
                    // sees a half-filled list.
                    SettingsManager created = new SettingsManager();
                    created.load();
                    instance = created;
                }
            }
        }
        return instance;
    }


    /**
     * Load available settings sections.
     */
    public void load() {
        // The flag is set once and never cleared, so only the first call builds the list and every
        // later load() does nothing.
        if( isLoading.compareAndSet(false, true) ) {
            settingsList.clear();
            // The General section is both the list's first entry and the fallback section.
            defaultSection = new SettingsSectionGeneral();
            settingsList.add(defaultSection);
            settingsList.add(new SettingsSectionSecurity());
            settingsList.add(new SettingsSectionVisuals());
            settingsList.add(new SettingsSectionBackups());

            settingsList.add(new SettingsSectionInfo());

            settingsList.add(new SettingsSectionObs());
            settingsList.add(new SettingsSectionTwitch());
            settingsList.add(new SettingsSectionXsplit());
            settingsList.add(new SettingsSectionAdobePhotoshop());
            settingsList.add(new SettingsSectionAdobeLightroom());

            settingsList.add(new SettingsSectionPhilipsHue());
        }
    }

    public ArrayList<SettingsSection> getSettingsList() {
        return settingsList;
    }

    public SettingsSection getDefaultSection() {
        return defaultSection;
    }

    public SettingsSection getCurrentSettingsSection() {
        // Null means no section has been chosen yet, and passing null to
        // updateCurrentSettingsSection falls back to the default again.
        if( currentSection != null ) { return currentSection; }
        return defaultSection;
    }

    public void updateCurrentSettingsSection(SettingsSection newSection) {
        this.currentSection = newSection;
    }

}
