/*
 * Shows the Twitch settings page: an explanation text, an access-token field whose button opens
 * the authorization URL in a browser, and a list of custom rewards with a button to create new
 * ones. Every change to a reward, whether pausing, enabling, editing, creating or removing, is
 * sent through TwitchApi. On success, syncAndUpdate refreshes the rewards and rebuilds the rows on
 * the JavaFX thread. The rows live in one shared container, so each rebuild clears and refills it
 * in place. Saving the access token also stores it, refreshes the user info and posts disconnect
 * messages on PubSub.
 */
package app.section.settings.sections;

import app.core.alert.MessageUtil;
import app.core.async.ResultListener;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchCustomRewardModel;
import app.integrations.twitch.msg.TwitchChatDisconnectedMessage;
import app.integrations.twitch.msg.TwitchEventSubDisconnectedMessage;
import app.integrations.twitch.msg.TwitchKillGhostClients;
import app.integrations.twitch.stages.TwitchCustomRewardEditor;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.section.settings.interfaces.CustomRewardEditorHandler;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettingsSectionTwitch extends SettingsSection {

    /**
     * Built by createOptions; of the three options, only optionAccessToken holds a value that save
     * and reset act on.
     */
    private SettingsOption optionExplain = null;
    private SettingsOption optionAccessToken = null;

    private SettingsOption optionButtonOptions = null;


    // Container
    private VBox container = new VBox(15);

    public SettingsSectionTwitch() {
        super(2, 10, Messages.getString("Settings.option.twitch"), "cat_twitch.png");

        setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(10)));

        createOptions();
    }

    public SettingsSectionTwitch(int type, String title, String iconName) {
        super(2, 10, title, iconName);

        // This constructor also starts a reward sync, and a successful first callback rebuilds the
        // list. The no-argument constructor does not start one, so its list shows whatever
        // TwitchApi.getCustomRewards holds when the page is attached.
        syncAndUpdate();

        createOptions();
    }

    @Override
    public void attachSettingControls(VBox parent) {
        addSectionTitle(parent, null, true, null);
        addOption(parent, optionExplain);
        addOption(parent, optionAccessToken);

        addCustomTitle(parent, Messages.getString("Twitch.settings.section_title_custom_rewards"));

        addOption(parent, optionButtonOptions);
        addBackupsList(parent);
    }

    private void addBackupsList(VBox parent) {
        parent.getChildren().add(container);
        VBox.setMargin(container, new Insets(24, 0, 0, 30));
        updateCustomRewardsList();
    }

    @Override
    public boolean save() {
        // Only the access token is persisted by save, and reset restores only that field; reward
        // changes go to Twitch at once through their own menu actions.
        if (!optionAccessToken.saveValue()) { return false; }

        return true;
    }

    @Override
    public void reset() {
        optionAccessToken.reset();
    }

    @Override
    protected void createOptions() {
        createOptionExplain();
        createOptionAccessToken();
        createOptionButtonOptions();
    }

    private void createOptionButtonOptions() {

        optionButtonOptions = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_BUTTON).title(Messages.getString("General.new")).color("#006DB7").executeFunction(event -> {
            // The New button passes null, while the row menu's Edit passes the row's reward.
            showEditor(null);
        }).build();

    }

    private void createOptionAccessToken() {
        optionAccessToken = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_BUTTON_TEXTFIELD).title(Messages.getString("SettingsFrame.Twitch_access_token")).buttonText(Messages.getString("Generic.request")).storedValue(Pref.get().getTwitchAccessToken()).executeFunction(event -> {
            // The button only opens the URL from TwitchApi.getAuthUrl; storing the token happens
            // in saveFunction.
            Tools.openWebsite(TwitchApi.getAuthUrl());
        }).saveFunction(value -> {
            // The token is stored first, so updateUserInfo and whatever handles the posted
            // messages can read the new value from the preferences.
            Pref.get().setTwitchAccessToken((String) value);
            TwitchApi.updateUserInfo();

            PubSub.get().post(new TwitchEventSubDisconnectedMessage());
            PubSub.get().post(new TwitchKillGhostClients("-999"));
            PubSub.get().post(new TwitchChatDisconnectedMessage());

        }).build();
    }

    private void createOptionExplain() {
        optionExplain = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_TEXT).title(Messages.getString("SettingsFrame.twitch_explain")).build();
    }

    private void updateCustomRewardsList() {
        // Each call is a full rebuild from whatever TwitchApi.getCustomRewards returns at that
        // moment.
        container.getChildren().clear();

        ArrayList<TwitchCustomRewardModel> rewards = TwitchApi.getCustomRewards();
        // A null or empty result shows a single explanatory label instead of rows.
        if (rewards == null || rewards.size() < 1) {
            Label lbl = new Label(Messages.getString("Twitch.settings.customrewards.no_rewards_label"));
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            lbl.setWrapText(true);
            lbl.setMaxWidth(650);
            VBox.setMargin(lbl, new Insets(12, 0, 0, 30));

            container.getChildren().add(lbl);
            return;
        }

        for (final TwitchCustomRewardModel reward : rewards) {

            final HBox rewardContainer = new HBox(10);
            ImageView iconBackup = new ImageView(ImagePool.get().getImage("cat_backup.png"));
            rewardContainer.getChildren().add(iconBackup);

            Label customRewardNameLabel = new Label(reward.getTitle());
            customRewardNameLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            // Fixed widths of 350, 100 and 100 for title, cost and status keep the columns lined
            // up, since each row is its own HBox.
            JavaFXUtils.setNodeExactWidth(customRewardNameLabel, 350);
            HBox.setMargin(customRewardNameLabel, new Insets(4, 0, 0, 0));
            rewardContainer.getChildren().add(customRewardNameLabel);

            Label customRewardCostLabel = new Label(reward.getCost() + " CP");
            customRewardCostLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            JavaFXUtils.setNodeExactWidth(customRewardCostLabel, 100);
            HBox.setMargin(customRewardCostLabel, new Insets(4, 0, 0, 0));
            rewardContainer.getChildren().add(customRewardCostLabel);

            Label prefix = new Label(reward.getStatusText());
            // The status text is tinted with the color code the reward model supplies, inserted
            // straight into the style string.
            prefix.setStyle("-fx-text-fill: " + reward.getStatusColorCode() + ";-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            JavaFXUtils.setNodeExactWidth(prefix, 100);
            HBox.setMargin(prefix, new Insets(4, 0, 0, 0));
            rewardContainer.getChildren().add(prefix);

            Button btn = new Button("...");
            btn.getStyleClass().add("SettingsTwitchCustomRewardOptionsButton");
            btn.setOnAction(ev -> {
                // The menu is built anew on every click, so its entries follow the reward's flags
                // at that moment: Resume when paused or else Pause, and Enable when disabled or
                // else Disable.
                ContextMenu menu = new ContextMenu();
                menu.getStyleClass().add("GenericContextMenuNonFixedWidth");
                menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

                if (reward.getIs_paused()) {
                    final MenuItem menuItem = new MenuItem();
                    menuItem.setText(Messages.getString("General.resume"));
                    menuItem.setOnAction(event -> {
                        // The flag is changed on the model before updateReward sends it; if the
                        // request fails, the model keeps the new value and the list is not
                        // rebuilt.
                        reward.setIs_paused(false);
                        updateReward(reward);
                    });
                    menu.getItems().addAll(menuItem);
                } else {
                    final MenuItem menuItem = new MenuItem();
                    menuItem.setText(Messages.getString("General.pause"));
                    menuItem.setOnAction(event -> {
                        reward.setIs_paused(true);
                        updateReward(reward);
                    });
                    menu.getItems().addAll(menuItem);
                }

                if (reward.getIs_enabled()) {
                    final MenuItem menuItem = new MenuItem();
                    menuItem.setText(Messages.getString("General_disable"));
                    menuItem.setOnAction(event -> {
                        reward.setIs_enabled(false);
                        updateReward(reward);
                    });
                    menu.getItems().addAll(menuItem);
                } else {
                    final MenuItem menuItem = new MenuItem();
                    menuItem.setText(Messages.getString("General_enable"));
                    menuItem.setOnAction(event -> {
                        reward.setIs_enabled(true);
                        updateReward(reward);
                    });
                    menu.getItems().addAll(menuItem);
                }

                menu.getItems().add(new SeparatorMenuItem());

                final MenuItem menuItem2 = new MenuItem();
                menuItem2.setText(Messages.getString("Generic.edit"));
                menuItem2.setOnAction(event -> {
                    showEditor(reward);
                });
                menu.getItems().addAll(menuItem2);

                menu.getItems().add(new SeparatorMenuItem());

                final MenuItem menuItem = new MenuItem();
                menuItem.setText(Messages.getString("General.remove"));
                menuItem.setOnAction(event -> {
                    // Removal goes through TwitchApi; on success a full sync rebuilds the rows,
                    // and on failure only an error message is shown.
                    TwitchApi.removeCustomReward(reward, new ResultListener() {
                        @Override
                        public void onSuccess(Object object) {
                            syncAndUpdate();
                        }

                        @Override
                        public void onFailed(int code, String message, Object object) {
                            MessageUtil.showErrorMessage("Removing Custom Reward failed", "Error (" + code + ") " + message);
                        }
                    });
                });
                menu.getItems().addAll(menuItem);

                // The menu opens over MainStage.ref at the position that MouseUtils reports.
                menu.show(MainStage.ref, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
            });

            rewardContainer.getChildren().add(btn);

            container.getChildren().add(rewardContainer);
        }
    }

    final void syncAndUpdate() {
        // Calls updateCustomRewards twice, first with true and then with false. Only the first
        // call's success rebuilds the list, and it does so through Platform.runLater so the nodes
        // are changed on the JavaFX application thread, whatever thread the callback runs on.
        TwitchApi.updateCustomRewards(new ResultListener() {
            @Override
            public void onSuccess(Object object) {
                Platform.runLater(() -> {
                    updateCustomRewardsList();
                });
            }

            @Override
            public void onFailed(int code, String message, Object object) {
                MessageUtil.showErrorMessage("Syncing Twitch Custom Rewards failed (1)", "Error (" + code + ") " + message);
            }
        }, true);

        // The second call's success does nothing here, but its failures are still reported, with
        // "(2)" in the title to tell them apart from the first call's.
        TwitchApi.updateCustomRewards(new ResultListener() {
            @Override
            public void onSuccess(Object object) {

            }

            @Override
            public void onFailed(int code, String message, Object object) {
                MessageUtil.showErrorMessage("Syncing Twitch Custom Rewards failed (2)", "Error (" + code + ") " + message);
            }
        }, false);
    }

    private void updateReward(TwitchCustomRewardModel reward) {
        // The whole changed model is sent, and a success triggers syncAndUpdate so the list is
        // refreshed.
        TwitchApi.sendUpdateCustomRewardToTwitch(reward, new ResultListener() {

            @Override
            public void onSuccess(Object object) {
                syncAndUpdate();
            }

            @Override
            public void onFailed(int code, String message, Object object) {
                MessageUtil.showErrorMessage("Could not update the Custom Reward.", message + " (Code: " + code + ")");
                Logger.get().logError("Twitch", "Could not update the Custom Reward. Code: " + code + ", message: " + message);
                Logger.get().logError("Twitch", "Object: " + object.toString());
            }
        });
    }

    private void showEditor(TwitchCustomRewardModel model) {
        // The handler routes the editor's result: a new reward goes to
        // sendNewCustomRewardToTwitch, and an edited one goes through updateReward.
        TwitchCustomRewardEditor editorStage = new TwitchCustomRewardEditor(model, new CustomRewardEditorHandler() {
            @Override
            public void onNewCustomReward(TwitchCustomRewardModel reward) {
                TwitchApi.sendNewCustomRewardToTwitch(reward, new ResultListener() {

                    @Override
                    public void onSuccess(Object object) {
                        syncAndUpdate();
                    }

                    @Override
                    public void onFailed(int code, String message, Object object) {
                        // On failure the reward is still handed to TwitchApi.addCustomReward
                        // before the error is shown and logged, and no sync runs.
                        TwitchApi.addCustomReward(reward);

                        MessageUtil.showErrorMessage("Could not create the Custom Reward.", message + " (Code: " + code + ")");
                        Logger.get().logError("Twitch", "Could not create the Custom Reward. Code: " + code + ", message: " + message);
                        Logger.get().logError("Twitch", "Object: " + object.toString());
                    }
                });
            }

            @Override
            public void onCustomRewardEdited(TwitchCustomRewardModel reward) {
                updateReward(reward);
            }

            // Cancelling changes nothing, so no request is sent and the list is not rebuilt.
            @Override
            public void onCancel() {

            }

        });
        editorStage.show();
    }
}
