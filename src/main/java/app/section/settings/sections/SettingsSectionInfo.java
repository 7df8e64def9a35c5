/*
 * Builds the read-only Info page of the settings screen: an intro text, a list of environment
 * values, a button that checks for a new release, a list of per-build version buttons and a block
 * of credits. The constructor calls createOptions so the three SettingsOption fields exist before
 * attachSettingControls places them into the parent VBox. attachSettingControls fixes the
 * top-to-bottom order of the page. The update button runs an AppCheckNewVersionAvailable check and
 * reports the outcome in a popup through Platform.runLater. Nothing on the page is stored, so
 * hasSaveOptions returns false.
 */
package app.section.settings.sections;

import app.core.MainJavaFXApp;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupSeverity;
import app.core.api.Api;
import app.core.update.AppCheckNewVersionAvailable;
import app.core.update.AppUpdater;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.SystemInfo;
import app.utils.Tools;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettingsSectionInfo extends SettingsSection {

    /**
     * Built once by createOptions and reused every time attachSettingControls fills a parent, so
     * all three are non-null once either constructor has returned.
     */
    private SettingsOption optionExplain                 = null;
    private SettingsOption optionExplainCredits          = null;
    private SettingsOption optionButtonCheckForUpdates   = null;

    /**
     * The title comes from the message bundle and the icon is fixed. createOptions must run here
     * because attachSettingControls reads the option fields without null checks.
     */
    public SettingsSectionInfo() {
        super(2, 0, Messages.getString("Settings.option.info"), "cat_info.png");
        createOptions();
    }

    /**
     * Works like the default constructor, except that the caller supplies the title and icon.
     */
    public SettingsSectionInfo(int type, String title, String iconName) {
        super(2, 0, title, iconName);
        createOptions();
    }

    @Override
    public void attachSettingControls(VBox parent) {
        // The section title goes first. Every later add call appends to parent, so the order of
        // the calls below is the order on screen.
        addSectionTitle(parent, null, true, null);

        addOption(parent, optionExplain);
        // Adds the environment rows between the intro text and the update button.
        createOptionListOfInfo(parent);
        addOption(parent, optionButtonCheckForUpdates);


        // Everything from here to the credits title is the version history. Each release gets a
        // subtitle, followed by its builds from newest to oldest.
        addCustomTitle(parent, Messages.getString("SettingsFrame.version_history_button"));


        addPluginSubTitle(parent, "Version 4.6");
        // The second argument is a dashed key in which build n ends in n-1 and the first build has
        // no suffix. For example, "4.6 build 2" becomes "4-6-1" and plain "4.6" becomes "4-6". New
        // entries should follow the same scheme.
        addVersionButton(parent, "4.6 build 2", "4-6-1");
        addVersionButton(parent, "4.6", "4-6");


        addPluginSubTitle(parent, "Version 4.5");
        addVersionButton(parent, "4.5 build 2", "4-5-1");
        addVersionButton(parent, "4.5", "4-5");



        addPluginSubTitle(parent, "Version 4.4");
        addVersionButton(parent, "4.4 build 8", "4-4-7");
        addVersionButton(parent, "4.4 build 7", "4-4-6");
        addVersionButton(parent, "4.4 build 6", "4-4-5");
        addVersionButton(parent, "4.4 build 5", "4-4-4");
        addVersionButton(parent, "4.4 build 4", "4-4-3");
        addVersionButton(parent, "4.4 build 3", "4-4-2");
        addVersionButton(parent, "4.4 build 2", "4-4-1");
        addVersionButton(parent, "4.4", "4-4");

        addPluginSubTitle(parent, "Version 4.3");
        addVersionButton(parent, "4.3 build 5", "4-3-4");
        addVersionButton(parent, "4.3 build 4", "4-3-3");
        addVersionButton(parent, "4.3 build 3", "4-3-2");
        addVersionButton(parent, "4.3 build 2", "4-3-1");
        addVersionButton(parent, "4.3", "4-3");

        addPluginSubTitle(parent, "Version 4.2");
        addVersionButton(parent, "4.2", "4-2");

        addPluginSubTitle(parent, "Version 4.1");
        addVersionButton(parent, "4.1 build 3", "4-1-2");
        addVersionButton(parent, "4.1 build 2", "4-1-1");
        addVersionButton(parent, "4.1", "4-1");

        addPluginSubTitle(parent, "Version 4.0");
        addVersionButton(parent, "4.0 build 4", "4-0-3");
        addVersionButton(parent, "4.0 build 3", "4-0-2");
        addVersionButton(parent, "4.0 build 2", "4-0-1");
        addVersionButton(parent, "4.0", "4-0");

        addPluginSubTitle(parent, "Version 3.1");
        addVersionButton(parent, "3.1 build 12", "3-1-11");
        addVersionButton(parent, "3.1 build 11", "3-1-10");
        addVersionButton(parent, "3.1 build 10", "3-1-9");
        addVersionButton(parent, "3.1 build 9", "3-1-8");
        addVersionButton(parent, "3.1 build 8", "3-1-7");
        addVersionButton(parent, "3.1 build 7", "3-1-6");
        addVersionButton(parent, "3.1 build 6", "3-1-5");
        addVersionButton(parent, "3.1 build 5", "3-1-4");
        addVersionButton(parent, "3.1 build 4", "3-1-3");
        addVersionButton(parent, "3.1 build 3", "3-1-2");
        addVersionButton(parent, "3.1 build 2", "3-1-1");
        addVersionButton(parent, "3.1", "3-1");

        addPluginSubTitle(parent, "Version 3.0");
        addVersionButton(parent, "3.0 build 12", "3-0-11");
        addVersionButton(parent, "3.0 build 11", "3-0-10");
        addVersionButton(parent, "3.0 build 10", "3-0-9");
        addVersionButton(parent, "3.0 build 9", "3-0-8");
        addVersionButton(parent, "3.0 build 8", "3-0-7");
        addVersionButton(parent, "3.0 build 7", "3-0-6");
        addVersionButton(parent, "3.0 build 6", "3-0-5");
        addVersionButton(parent, "3.0 build 5", "3-0-4");
        addVersionButton(parent, "3.0 build 4", "3-0-3");
        addVersionButton(parent, "3.0 build 3", "3-0-2");
        addVersionButton(parent, "3.0 build 2", "3-0-1");
        addVersionButton(parent, "3.0", "3-0");

        // The credits block closes the page. It has the explain text, a 30px spacer, and then
        // plain text rows whose titles and bodies all come from the message bundle.
        addCustomTitle(parent, Messages.getString("Settings.option.credits"));
        addOption(parent, optionExplainCredits);

        // An empty HBox with a minimum height acts as a vertical gap, the same way as in the list
        // builders below.
        HBox spacer = new HBox();
        spacer.setMinHeight(30);
        parent.getChildren().add(spacer);

        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_all_title"), Messages.getString("credits.thank_you_all_msg"));
        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_mods_title"), Messages.getString("credits.thank_you_mods_msg"));
        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_plugindevs_title"), Messages.getString("credits.thank_you_plugindevs_msg"));
        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_translators_title"), Messages.getString("credits.thank_you_translators_msg"));
        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_creator_title"), Messages.getString("credits.thank_you_creator_msg"));
        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_influencer_title"), Messages.getString("credits.thank_you_influencer_msg"));
        addKeyPairLineJustText(parent, Messages.getString("credits.thank_you_users_title"), Messages.getString("credits.thank_you_users_msg"));
    }

    /**
     * Adds a spacer and then one hyperlink row per translator. Each row opens its address when
     * clicked, through the four-argument addKeyPairLine.
     */
    private void createOptionListOfCredits(VBox parent) {
        HBox spacer = new HBox();
        spacer.setMinHeight(30);
        parent.getChildren().add(spacer);

        addKeyPairLine(parent, "Spanish Translator", "Translator A", "https://translator-a.example");
        addKeyPairLine(parent, "German Translator", "Translator B", "https://translator-b.example");
        addKeyPairLine(parent, "German Translator", "Translator C", "https://translator-c.example");
        addKeyPairLine(parent, "German Translator", "Translator D", "https://translator-d.example");
        addKeyPairLine(parent, "French Translator", "Translator E", "https://translator-e.example");
        addKeyPairLine(parent, "French Translator", "Translator F", "https://translator-f.example");
        addKeyPairLine(parent, "French Translator", "Translator G", "https://translator-g.example");
        addKeyPairLine(parent, "Portuguese Translator", "Translator H", "https://translator-h.example");
        addKeyPairLine(parent, "Dutch Translator", "Translator I", "https://translator-i.example");
        addKeyPairLine(parent, "Turkish Translator", "Translator J", "https://translator-j.example");
    }

    /**
     * Called from both constructors. Each helper assigns one field, and the order has no effect on
     * layout because attachSettingControls decides placement.
     */
    @Override
    protected void createOptions() {
        createOptionExplain();
        createOptionExplainCredits();
        createOptionCheckForUpdates();
    }

    /**
     * A button-type option. Its execute function starts a version check each time it is clicked
     * and shows one of two popups depending on the result.
     */
    private void createOptionCheckForUpdates() {
        optionButtonCheckForUpdates = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_BUTTON).title(Messages.getString("SettingsStage.button_label_check_for_update"))
                .color("#ff8040")
                .executeFunction(eventOnAction -> {
                    // The callback receives whether an update exists, the new version and its
                    // download URL. It is handed to the checker, which calls it once the check
                    // finishes.
                    AppCheckNewVersionAvailable checkVersionThread = new AppCheckNewVersionAvailable((isUpdateAvailable, newVersionAvailable, dwnldUrl) -> {
                        if (isUpdateAvailable) {
                            // Registers the new-version notification before the popup is queued.
                            // This call sits outside runLater.
                            AppUpdater.get().createNewVersionNotification(newVersionAvailable, dwnldUrl);
                            // The popup is created inside Platform.runLater so that it is built
                            // and shown on the JavaFX application thread, whichever thread runs
                            // the callback.
                            Platform.runLater(() -> {
                                TpPopup popupAlertNewVersion = new TpPopup(MainStage.ref, "Update",
                                        Messages.getString("SettingsStage.msg_update_available_check_criteria"),
                                        TpPopupSeverity.NORMAL);
                                popupAlertNewVersion.showAndWait();
                            });
                        } else {
                            // When no update is found, a plain information popup is shown, also
                            // queued onto the FX thread.
                            Platform.runLater(() -> {
                                TpPopup alert = new TpPopup(MainStage.ref, "Update",
                                        Messages.getString("SettingsStage.msg_update_not_available"),
                                        TpPopupSeverity.NORMAL);
                                alert.showAndWait();
                            });
                        }
                    });
                    // The check starts only here. Creating the object alone does nothing, and each
                    // click creates a new checker.
                    checkVersionThread.start();
                })
                .build();
    }

    private void createOptionExplainCredits() {
        optionExplainCredits = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_TEXT).title(Messages.getString("SettingsFrame.credits_explain")).build();
    }

    /**
     * The Info page has no editable values, so there is nothing to save.
     */
    @Override
    public boolean hasSaveOptions() {
        return false;
    }

    /**
     * A two-column row: a grey key label at least 200px wide and a white value label that wraps at
     * 650px. The row is appended to parent with a 12px top and 30px left margin.
     */
    private void addKeyPairLine(VBox parent, String key, String value) {
        HBox line = new HBox();

        Label lblNumber = new Label(key);
        lblNumber.setStyle("-fx-text-fill: #aaaaaa;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-font-family: 'Poppins';" +
                "-fx-font-size: 14px;");
        lblNumber.setMinWidth(200);

        line.getChildren().add(lblNumber);

        Label lbl = new Label(value);
        lbl.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-padding: 0 0 0 16;" +
                "-fx-font-family: 'Poppins';" +
                "-fx-font-size: 14px;");
        lbl.setWrapText(true);
        lbl.setMaxWidth(650);

        line.getChildren().add(lbl);
        parent.getChildren().add(line);

        VBox.setMargin(line, new Insets(12, 0, 0, 30));
    }

    /**
     * Adds a spacer and then eight key/value rows describing the running app and its environment.
     * Each value is converted to text before it is passed in.
     */
    private void createOptionListOfInfo(VBox parent) {
        HBox spacer = new HBox();
        spacer.setMinHeight(30);
        parent.getChildren().add(spacer);

        String versionName = MainJavaFXApp.currentVersion.getUserFriendlyVersionString();
        // Custom builds get a suffix on the displayed version so they can be told apart from
        // release builds.
        if (MainJavaFXApp.isCustomBuild) {
            versionName = versionName + " (Custom Build)";
        }

        String settingExePath = Pref.get().getRunningDir();
        // A null or blank running directory is shown as "-" so the value column is never empty.
        if (settingExePath == null || settingExePath.isBlank()) {
            settingExePath = "-";
        }

        addKeyPairLine(parent, Messages.getString("Info.label_desktop_version"), versionName);
        addKeyPairLine(parent, Messages.getString("Info.label_java_version"), SystemInfo.getInstance().getJava_version());
        addKeyPairLine(parent, Messages.getString("Info.label_java_location"), SystemInfo.getInstance().getJava_location());
        addKeyPairLine(parent, Messages.getString("Info.label_javaw_firewall_entry"), SystemInfo.getInstance().getJava_firewall_entry());

        addKeyPairLine(parent, Messages.getString("Info.label_data_folder"), Api.getBaseDir());
        addKeyPairLine(parent, Messages.getString("SettingsFrame.option.folders.exe_location"), settingExePath);
        // Concatenating with "" turns the numeric width and height into strings for the label.
        addKeyPairLine(parent, Messages.getString("Info.label_last_device_background_width"), "" + SystemInfo.getInstance().getConnectedDeviceWidth());
        addKeyPairLine(parent, Messages.getString("Info.label_last_device_background_height"), "" + SystemInfo.getInstance().getConnectedDeviceHeight());
    }

    private void createOptionExplain() {
        optionExplain = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_TEXT).title(Messages.getString("SettingsFrame.info_explain")).build();
    }

    /**
     * Same layout as the two-argument addKeyPairLine, but the value is a Hyperlink.
     */
    private void addKeyPairLine(VBox parent, String key, String value, String endpoint) {
        HBox line = new HBox();

        Label lblNumber = new Label(key);
        lblNumber.setStyle("-fx-text-fill: #aaaaaa;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        lblNumber.setMinWidth(200);

        line.getChildren().add(lblNumber);

        Hyperlink lbl = new Hyperlink(value);
        lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 16;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        // A null or blank endpoint leaves the hyperlink without an action, so clicking it does
        // nothing. Otherwise the address is passed to Tools.openWebsite.
        if (endpoint != null && !endpoint.isBlank()) {
            lbl.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    Tools.openWebsite(endpoint);
                }
            });
        }
        lbl.setWrapText(true);
        lbl.setMaxWidth(650);

        line.getChildren().add(lbl);
        parent.getChildren().add(line);

        VBox.setMargin(line, new Insets(12, 0, 0, 30));
    }

    /**
     * Same layout as addKeyPairLine but with a plain label. The value wraps at 450px instead of
     * 650px, which keeps the longer credit texts in a narrower column.
     */
    private void addKeyPairLineJustText(VBox parent, String key, String value) {
        HBox line = new HBox();

        Label lblNumber = new Label(key);
        lblNumber.setStyle("-fx-text-fill: #aaaaaa;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        lblNumber.setMinWidth(200);

        line.getChildren().add(lblNumber);

        Label lbl = new Label(value);
        lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 16;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        lbl.setWrapText(true);
        lbl.setMaxWidth(450);
        line.getChildren().add(lbl);
        parent.getChildren().add(line);

        VBox.setMargin(line, new Insets(12, 0, 0, 30));
    }
}
