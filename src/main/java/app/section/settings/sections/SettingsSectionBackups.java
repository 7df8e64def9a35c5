/*
 * Builds the backups page of the settings screen: option controls for making a backup, for auto
 * backups and which folders to include, and for the backups location, followed by a list of the
 * backup folders found on disk. Both constructors run createOptions, which must fill every option
 * field before save, reset or attachSettingControls use them. attachSettingControls lays out the
 * options and then hands the shared container to updateBackupList. That method rebuilds every row
 * whenever a backup is created or deleted. Changing the location moves the folder on a worker
 * thread while SettingsUtil.isMovingBackupFolder is true.
 */
package app.section.settings.sections;

import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.sdk.Sdk;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.section.settings.msg.NotifySettingsRequiresRefresh;
import app.utils.FileUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;

public class SettingsSectionBackups extends SettingsSection {
    
    /**
     * Every option field stays null until createOptions runs; save and reset call methods on them
     * with no null check, so the constructors must call createOptions first.
     */
    private SettingsOption optionCreateBackupButton = null;
    private SettingsOption optionBackupExplain = null;
    private SettingsOption optionBackupsFolder = null;
    private SettingsOption optionEnableAutoBackups = null;
    private SettingsOption optionExcludePluginFolder = null;
    private SettingsOption optionExcludeIconpackFolder = null;
    /**
     * Kept as a field so updateBackupList can clear and refill the same box; 15 is the vertical
     * gap between backup rows.
     */
    private VBox container = new VBox(15);

    public SettingsSectionBackups() {
        // Uses the localized backup title and icon; the other constructor passes the same fixed
        // first two arguments to super and takes its title and icon from the caller.
        super(2, 0, Messages.getString("Settings.option.backup"), "cat_backup.png");
        createOptions();
    }

    public SettingsSectionBackups(int type, String title, String iconName) {
        super(2, 0, title, iconName);
        createOptions();
    }

    /**
     * Saves in a fixed order and stops at the first option whose saveValue returns false, so the
     * options after it stay unsaved. The create button and the explain text hold no value and are
     * not saved.
     */
    @Override
    public boolean save() {
        if (!optionBackupsFolder.saveValue())
            return false;
        
        if (!optionEnableAutoBackups.saveValue())
            return false;
        
        if (!optionExcludePluginFolder.saveValue())
            return false;
        
        if (!optionExcludeIconpackFolder.saveValue())
            return false;
        
        return true;
    }

    @Override
    public void reset() {
        // The explain text is left out because it has nothing to reset.
        optionCreateBackupButton.reset();
        optionBackupsFolder.reset();
        optionEnableAutoBackups.reset();
        optionExcludePluginFolder.reset();
        optionExcludeIconpackFolder.reset();
    }

    @Override
    public void attachSettingControls(VBox parent) {
        // The create button comes first and a 16 px space separates it from the switches; the
        // folder chooser is the last option before the list.
        addSectionTitle(parent, null, true, null);
        
        addOption(parent, optionCreateBackupButton);
        addSpace(parent, 16);
        addOption(parent, optionEnableAutoBackups);
        addOption(parent, optionExcludePluginFolder);
        addOption(parent, optionExcludeIconpackFolder);
        addOption(parent, optionBackupsFolder);
        
        // backup list title.
        addCustomTitle(parent, Messages.getString("Settings.backups.title_backup_list"));
        
        // backup explain your backup data is important
        addOption(parent, optionBackupExplain);
        
        // List of backups found
        addBackupsList(parent);
    }
    
    private void addBackupsList(VBox parent) {
        // add the backup list container.
        parent.getChildren().add(container);
        // Indents the list 30 px from the left and 24 px below the explain text.
        VBox.setMargin(container, new Insets(24,0,0,30));
        
        updateBackupList();
    }
    
    private void updateBackupList() {
        // Clearing first lets this run again after a create or delete without leaving duplicate
        // rows.
        container.getChildren().clear();
        
        // Marks the current row as the auto folder; it is cleared at the end of each directory's
        // loop body, so only that one row loses its restore and delete buttons.
        boolean isAutoBackupFolder = false;
        
        // list all folders in backups.
        File backups = new File(Api.getBackupFolder());
        // Plain files in the backups folder are skipped; only directories become rows.
        for (File backup : backups.listFiles()) {
            if (backup.isDirectory()) {
                String name = backup.getName();
                // Matches "auto" in any letter case and shows it under a fixed display name
                // instead of the folder name.
                if (name.equalsIgnoreCase("auto")) {
                    name = "Auto Backups";
                    isAutoBackupFolder = true;
                }
                
                HBox backupContainer = new HBox(15);
                
                // the backup icon
                ImageView iconBackup = new ImageView(ImagePool.get().getImage("cat_backup.png"));
                backupContainer.getChildren().add(iconBackup);
                
                // the name of the backup folder
                Label prefix = new Label(name);
                prefix.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
                JavaFXUtils.setNodeExactWidth(prefix, 200);
                HBox.setMargin(prefix, new Insets(4,0,0,0));
                backupContainer.getChildren().add(prefix);
                
                
                // Shows a reading indicator until the size thread replaces it.
                Label ip = new Label(Messages.getString("Backups.label_reading_indicator"));
                ip.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
                JavaFXUtils.setNodeExactWidth(ip, 100);
                HBox.setMargin(ip, new Insets(4,0,0,0));
                backupContainer.getChildren().add(ip);
                // Each row starts its own thread, because walking a large backup tree on the
                // JavaFX thread would freeze the settings screen.
                Thread sizeCalc = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        long size = 0;
                        try {
                            // Adds up the lengths of regular files only; directories count
                            // nothing. For example, two files of 1000 and 2500 bytes in nested
                            // folders give 3500.
                            try (Stream<Path> walk = Files.walk(backup.toPath())) {
                                size = walk
                                        .map( p -> p.toFile() )
                                        .filter( f -> f.isFile() )
                                        .mapToLong( f -> f.length() )
                                        .sum();
                            }
                        } catch (IOException e1) {
                            // On an IOException the size stays 0, and the label still gets updated
                            // with the readable form of 0.
                            e1.printStackTrace();
                        }
                        
                        // Copied into an effectively final local so the lambda below can capture
                        // it.
                        long finalSize = size;
                        
                        // The label may only be changed on the JavaFX thread, so the result is
                        // posted back there.
                        Platform.runLater(() -> {
                            ip.setText(FileUtil.getReadableSize(finalSize));
                        });
                    }
                });
                sizeCalc.start();
                
                
                // now add the view backup button
                Image viewImage = ImagePool.get().getImage("bckup_view.png");
                Button viewBackupButton = new Button();
                viewBackupButton.setGraphic(new ImageView(viewImage));
                Tooltip tooltip = new Tooltip(Messages.getString("SettingsFrame.view_backup"));
                tooltip.setShowDelay(Duration.millis(1));
                tooltip.setStyle("-fx-font-size: 12px;");
                viewBackupButton.setTooltip(tooltip);
                viewBackupButton.getStyleClass().add("SettingsButton");
                viewBackupButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        File backupFolder = backup;
                        if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.do_you_want_to_open_backup_folder"))) {
                            // On Linux the Desktop call is queued on the AWT event thread; on
                            // other systems it runs directly on the JavaFX thread.
                            if (OSUtils.isLinuxOs()) {
                                EventQueue.invokeLater(() -> {
                                    try {
                                        Desktop.getDesktop().open(backupFolder);
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                });
                            } else {
                                try {
                                    Desktop.getDesktop().open(backupFolder);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }                            
                            }
                        }
                    }
                });
                backupContainer.getChildren().add(viewBackupButton);

                // Rows for the auto folder get only the view button.
                if (!isAutoBackupFolder) {
                    // Restore button
                    Image restoreImage = new Image(this.getClass().getResourceAsStream("/resources/bckup_restore.png"));
                    Button restoreBackupButton = new Button();
                    restoreBackupButton.setGraphic(new ImageView(restoreImage));
                    tooltip = new Tooltip(Messages.getString("SettingsFrame.restore_backup"));
                    tooltip.setShowDelay(Duration.millis(1));
                    tooltip.setStyle("-fx-font-size: 12px;");
                    restoreBackupButton.setTooltip(tooltip);
                    restoreBackupButton.getStyleClass().add("SettingsButton");
                    restoreBackupButton.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            File backupFolder = backup;
                            if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.are_you_sure_to_restore_backup"))) {
                                // Runs the whole restore under a wait cursor on the main scene.
                                Tools.runCodeWaitCursor(MainStage.ref.getScene(), new Runnable() {

                                    @Override
                                    public void run() {
                                        // The restore target is the whole base directory, which is
                                        // deleted and then replaced by the backup's contents.
                                        File dataFolder = new File(Api.getBaseDir());
                                        
                                        try {
                                            Logger.get().log("Auto-Backup", "Stopping plugins...");
                                            // Plugins are stopped and then killed before any file
                                            // is touched, so no plugin is still using or writing
                                            // the data folder while it is deleted.
                                            Sdk.get().stopAllPlugins();

                                            Logger.get().log("Auto-Backup", "Force close not stopped plugins...");
                                            Sdk.get().killAll();
                                            
                                            // Clears settings before the folder is deleted.
                                            SettingsUtil.getInstance().clearSettings();

                                            Logger.get().log("Auto-Backup", "Delete current data folder...");
                                            // Recursively removes the current data folder; an
                                            // IOException here skips the copy and goes to the
                                            // error popup below.
                                            FileUtils.deleteDirectory(dataFolder);

                                            Logger.get().log("Auto-Backup", "Restore backup to data folder...");
                                            try {
                                                // A copy failure is logged here and rethrown, so
                                                // the error popup below is shown instead of the
                                                // exit message.
                                                FileUtils.copyDirectory(backupFolder, dataFolder);
                                            } catch (Exception e) {
                                                Logger.get().log("Auto-Backup", "Restore backup failed: " + e.getMessage());
                                                Logger.get().log("Auto-Backup", "Restore backup failed: Try to restore the backup manually, more information check https://www.app.example/faq.php?faqId=restoring-backups");
                                                throw new IOException(e.getMessage(), e);
                                            }

                                            // The application exits after this message, so the
                                            // restored data is loaded on the next start.
                                            MessageUtil.showInfoMessageThenExit(Messages.getString("SettingsFrame.backup_is_restored_tp_will_be_closed_please_restart"));
                                        } catch (IOException e) {
                                            Logger.get().logError("Auto-Backup", "Backup failed: " + e.getMessage());
                                            TpPopup.createErrorMessageAndShow(MainStage.ref, "Restoring the backup failed. Please try again. If it fails again, visit our websites FAQ for a guide to restore the backup manually.");
                                        }
                                    }

                                });
                            }
                        }
                    });
                    backupContainer.getChildren().add(restoreBackupButton);


                    // the remove entry button
                    Image delImage = new Image(this.getClass().getResourceAsStream("/resources/bckup_delete.png"), 16, 16, true, true);
                    Button removeBackupButton = new Button();
                    removeBackupButton.setGraphic(new ImageView(delImage));
                    tooltip = new Tooltip(Messages.getString("SettingsFrame.delete_backup"));
                    tooltip.setShowDelay(Duration.millis(1));
                    tooltip.setStyle("-fx-font-size: 12px;");
                    removeBackupButton.setTooltip(tooltip);
                    removeBackupButton.getStyleClass().add("SettingsButton");
                    removeBackupButton.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            File backupFolder = backup;
                            if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.are_you_sure_to_delete_backup"))) {
                                try {
                                    // Deletes the backup folder and everything in it.
                                    FileUtils.deleteDirectory(backupFolder);

                                    // reload the backups list again.
                                    updateBackupList();
                                } catch (IOException e) {
                                    // On failure this only logs, and the list is not rebuilt.
                                    Logger.get().logError("Icon Pack", "Cannot remove the icon pack from " + backupFolder.getAbsolutePath());
                                }
                            }
                        }
                    });
                    backupContainer.getChildren().add(removeBackupButton);
                }
                
                
                // add the backup to the list
                container.getChildren().add(0, backupContainer);
                VBox.setMargin(backupContainer, new Insets(5,10,0,10));
                
                
                isAutoBackupFolder = false;
            }
        }
        
    }

    @Override
    protected void createOptions() {
        // Creation order does not affect layout; attachSettingControls decides the display order.
        createOptionBackupExplain();
        createOptionBackupButton();
        createOptionBackupFolder();
        createOptionExcludePluginFolder();
        createOptionEnableAutoBackup();
        createOptionExcludeIconpackFolder();
    }
    
    private void createOptionEnableAutoBackup() {
        // A switch whose stored value comes from shouldCreateAutoBackups; on save the value is
        // cast to boolean and written back.
        optionEnableAutoBackups = new SettingsOption.Builder()
                .type(SettingsOptionTypeEnum.TYPE_SWITCH)
                .title(Messages.getString("Settings.Backups.create_auto_backups_title"))
                .description(Messages.getString("Settings.Backups.create_auto_backups_desc"))
                .storedValue(Pref.get().shouldCreateAutoBackups())
                .saveFunction(value -> {
                    Pref.get().setCreateAutoBackups((boolean)value);
                })
                .build();
    }
    
    private void createOptionExcludePluginFolder() {
        // The switch value is written to setShouldIncludePluginFolderFromBackups as is, with no
        // inversion.
        optionExcludePluginFolder = new SettingsOption.Builder()
                .type(SettingsOptionTypeEnum.TYPE_SWITCH)
                .title(Messages.getString("Settings.Backups.exclude_plugins_folder_title"))
                .description(Messages.getString("Settings.Backups.exclude_plugins_folder_desc"))
                .storedValue(Pref.get().shouldIncludePluginFolderFromBackups())
                .saveFunction(value -> {
                    Pref.get().setShouldIncludePluginFolderFromBackups((boolean)value);
                })
                .build();
    }
    
    private void createOptionExcludeIconpackFolder() {
        // Like the plugin switch, the value is passed straight to the iconpacks preference setter.
        optionExcludeIconpackFolder = new SettingsOption.Builder()
                .type(SettingsOptionTypeEnum.TYPE_SWITCH)
                .title(Messages.getString("Settings.Backups.include_iconpacks_folder_title"))
                .description(Messages.getString("Settings.Backups.include_iconpacks_folder_desc"))
                .storedValue(Pref.get().shouldIncludeIconpacksFolderFromBackups())
                .saveFunction(value -> {
                    Pref.get().setShouldIncludeIconpacksFolderFromBackups((boolean)value);
                })
                .build();
    }
    
    private void createOptionBackupButton() {
        // A button with no stored value; its action runs immediately instead of waiting for save.
        optionCreateBackupButton = new SettingsOption.Builder()
                .type(SettingsOptionTypeEnum.TYPE_BUTTON)
                .title(Messages.getString("SettingsStage.button_create_backup"))
                .color("#ff8040")
                .executeFunction(event -> {
                    Tools.createBackup(MainStage.ref);
                    // Refreshes the list so the new backup folder shows up right away.
                    updateBackupList();
                    
                })
                .build();
    }
    
    private void createOptionBackupExplain() {
        // Text only: no stored value or save function, which is why save and reset skip it.
        optionBackupExplain = new SettingsOption.Builder()
                .type(SettingsOptionTypeEnum.TYPE_TEXT)
                .title(Messages.getString("SettingsFrame.backups_explain"))
                .build();
    }
    
    private void createOptionBackupFolder() {
        // A null or blank preference falls back to the default backups folder, both for the shown
        // value and for the comparison done on save.
        String settingBackupsPath = Pref.get().getBackupsPath();
        if (settingBackupsPath == null || settingBackupsPath.isBlank()) {
            // use the default backups folder to save.
            settingBackupsPath = Api.getBackupFolder();
        }
        
        // Captured when the option is built, so save compares against the path from that moment,
        // not the current preference.
        String finalSettingsBackupsPath = settingBackupsPath;
        optionBackupsFolder = new SettingsOption.Builder()
                .type(SettingsOptionTypeEnum.TYPE_FOLDER)
                .title(Messages.getString("SettingsFrame.option.folders.backup_location_explanation_title"))
                .description(Messages.getString("SettingsFrame.option.folders.backup_location_explanation_desc"))
                .storedValue(settingBackupsPath)
                .saveFunction(value -> {
                    // Acts only on a real change, ignoring letter case; "C:\Backups" and
                    // "c:\backups" count as the same and nothing happens.
                    if (!finalSettingsBackupsPath.equalsIgnoreCase((String)value)) {
                        if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrane.options.ask_if_user_is_sure_to_change_backup_locations"))) {
                            // This requires we move the old data path to the new location.
                            SettingsUtil.isMovingBackupFolder.set(true);
                            // The source is read from the preference at save time, with the same
                            // default fallback as when the option is built.
                            String p = Pref.get().getBackupsPath();
                            if (p == null || p.isBlank()) {
                                // the current data path folder
                                p = Api.getBackupFolder();
                            }
                            
                            // move files from p to (String)value.
                            moveBackupFolder(p, (String)value);
                        } else {
                            // On No, the control goes back to the last saved path, and a refresh
                            // is posted so the screen shows it again.
                            optionBackupsFolder.setUserValueCurrent(optionBackupsFolder.getUserValueSaved());
                            PubSub.get().post(new NotifySettingsRequiresRefresh(false));
                        }
                    }
                })
                .build();
    }
    
    private void moveBackupFolder(String oldLocationString, String newLocationString) {
        // The caller has already set the moving flag, so this early return must clear it as well.
        if (oldLocationString.isBlank() || newLocationString.isBlank()) {
            Logger.get().logError("Settings", "Failed to move the backup folders, either the origin or the destination folder is empty. ");
            SettingsUtil.isMovingBackupFolder.set(false);
            return;
        }
        
        // Moving a backup tree can take long, so it runs on its own thread; the caller returns
        // before the move ends.
        Thread t = new Thread(() -> {
            File newLocation = new File(newLocationString);
            File oldLocation = new File(oldLocationString);
            // Files are moved and the preference changed only when the destination already exists;
            // otherwise the thread goes straight to clearing the flag and logging.
            if (newLocation != null && newLocation.exists()) {
                try {
                    // A destination inside the old folder would be deleted with it, so it is refused.
                    if (newLocation.getCanonicalPath().startsWith(oldLocation.getCanonicalPath() + File.separator)) {
                        throw new IOException("The new location lies inside the old backup folder.");
                    }
                    // The backups are copied into the existing destination, keeping what it
                    // already holds, and the old folder is removed afterwards.
                    FileUtils.copyDirectory(oldLocation, newLocation);
                    FileUtils.deleteDirectory(oldLocation);
                    // The new path is stored only after the move succeeds, so a failed move leaves
                    // the preference on the old location.
                    Pref.get().setBackupsPath(newLocationString);
                    PubSub.get().post(new NotifySettingsRequiresRefresh(false));

                } catch (IOException e) {
                    Logger.get().logError("Settings", "Failed to move the backup folders, error: " + e.getMessage());
                    e.printStackTrace();
                    // Cleared before the early return so the moving flag is not left stuck on true
                    // after a failure.
                    SettingsUtil.isMovingBackupFolder.set(false);
                    return;
                }
            }
            // Reached whether or not the destination existed; the log line below says done in both
            // cases.
            SettingsUtil.isMovingBackupFolder.set(false);

            Logger.get().log("Settings", "Moving the backup folder from '" + oldLocation.getAbsolutePath() + "' to '" + newLocation.getAbsolutePath() + "' is done!");
        });
        t.start();
    }
}
