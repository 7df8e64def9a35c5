/*
 * Builds one notification card for the notification center: an icon, a title, a message and a row
 * of custom action links on the left, then a thin divider and the default mark-as-read and dismiss
 * buttons on the right. Each custom link acts on the action's numeric type: it opens a site or a
 * settings tab, starts an update or download stage, allows an SDK app id, associates a file
 * extension or notifies the owning plugin. After that it can mark the notification read through
 * NotificationManager and ask the listener to close the center. The default buttons only hand the
 * notification to the Listener. The card is built once in the constructor and is not rebuilt when
 * the notification changes.
 */
package app.core.notifications;

import app.core.MainJavaFXApp;
import app.core.alert.TPAlertInfo;
import app.core.connection.Communication;
import app.core.fileassociation.FileAssociationManager;
import app.core.premadecontrols.stages.PremadeControlsDownloaderStage;
import app.core.update.UpdateGeneralProgressStage;
import app.core.update.UpdateProgressStage;
import app.core.update.Version;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.sdk.localmessages.PluginNotificationActionTriggered;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.Tools;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class NotificationView extends StackPane {
    

    private static final int ICON_SIZE = 48;
    private static final int BUTTON_ICON_SIZE = 20;
    
    
    /**
     * Read while building and again inside every click handler, so handlers see the object's state
     * at click time, not at construction.
     */
    private Notification notification;
    /**
     * May be null for the default buttons, which check it, but must be non-null if any custom
     * action closes the notification center, since that handler calls it directly.
     */
    private Listener listener;
    private HBox container;
    private HBox levelIndicator;
    private ImageView icon;
    private Label title;
    private Label bodyText;
    private Hyperlink action1;
    private Hyperlink action2;
    private Hyperlink action3;
    

    /**
     * Builds the whole card immediately; the notification must be non-null, since setupVisuals
     * reads it before any check.
     */
    public NotificationView(Notification notification, Listener listener) {
        this.notification = notification;
        this.listener = listener;
        
        setupVisuals();
    }

    /**
     * Lays out icon, text body, divider and default actions in one HBox, fixes the card 70 px
     * narrower than NotificationCenterStage.WIDTH, then applies the level-based background through
     * updateVisuals.
     */
    private void setupVisuals() {
        setStyle("-fx-background-color: #282828;-fx-background-radius: 10;");

        setPadding(new Insets(20, 20, 20, 20));
        
        // setup container
        container = new HBox();
        
        // icon
        if (notification.getIconPath() != null && !notification.getIconPath().trim().isEmpty()) {
            // A non-blank icon path takes priority over the level icon; a null, empty or
            // whitespace-only path falls back to the switch.
            icon = new ImageView(ImagePool.get().getImage(notification.getIconPath(), ICON_SIZE, ICON_SIZE));
        } else {
            // Level 1 gets the warning icon, 2 the alert icon, and every other value, including 0
            // or out-of-range levels, the normal icon.
            switch (notification.getImportanceLevel()) {
                case 1:
                    icon = new ImageView(ImagePool.get().getImage("ic_notif_warning.png", ICON_SIZE, ICON_SIZE));
                    break;
                case 2:
                    icon = new ImageView(ImagePool.get().getImage("ic_notif_alert.png", ICON_SIZE, ICON_SIZE));
                    break;
                default:
                    icon = new ImageView(ImagePool.get().getImage("ic_notif_normal.png", ICON_SIZE, ICON_SIZE));
                    break;
            }
        }
        container.getChildren().add(icon);
        
        // vertical layout for title and message
        VBox body = new VBox();
        
        // notification title
        title = new Label(notification.getTitle());
        title.setStyle("-fx-font-family: Roboto;-fx-font-weight: bold;-fx-font-size: 16;");
        // The negative bottom margin pulls the message 3 px up under the title.
        VBox.setMargin(title, new Insets(0, 0, -3, 0));
        body.getChildren().add(title);
        
        // body text
        bodyText = new Label(notification.getMessage());
        bodyText.setWrapText(true);
        bodyText.setStyle("-fx-font-size: 12;-fx-text-fill: #cccccc;");
        body.getChildren().add(bodyText);
        
        // The action row is only created when custom actions exist, so cards without actions have
        // no extra 10 px gap below the message.
        if (notification.hasCustomActions()) {
            
            HBox customActions = new HBox(20);
            VBox.setMargin(customActions, new Insets(10, 0, 0, 0));
            body.getChildren().add(customActions);
            
            for (NotificationAction action : notification.getCustomActions()) {
                Hyperlink actionLink = new Hyperlink();
                actionLink.setStyle("-fx-font-family: Roboto;-fx-font-weight: bold;-fx-text-fill: white;");
                actionLink.setPadding(new Insets(0, 0, 0, 0));
                actionLink.setText(action.getName());
            // Each link captures its own action; after the type-specific work, the mark-as-read
            // and close-center flags are applied in that order for every type, including unknown
            // ones that fall to default.
            actionLink.setOnAction((event) -> {
                switch (action.getActionType()) {
                    // Types 0 and 52 both open the action's URL and do nothing when it is null or
                    // empty.
                    case 0:
                        // visit link
                        if (!Tools.isNullOrEmpty(action.getUrl())) {
                            Tools.openWebsite(action.getUrl());
                        }
                        break;
                        case 20:
                            MainStage.ref.openSettingsTab("obs");
                            break;
                        case 21:
                            MainStage.ref.openSettingsTab("twitch");
                            break;
                        // Compares the first data entry with the running version: only a HIGHER
                        // result opens the modal update stage; an equal or lower version, or empty
                        // data, shows the already-on-this-version alert instead, deferred with
                        // runLater.
                        case 51:
                            // update prompt
                            if (action.getData().size() > 0) {
                                String remoteVersionString = action.getData().get(0);
                                Version remoteVersion = Version.from(remoteVersionString);
                                Version currentVersion = Version.from(MainJavaFXApp.app_version);
                                switch (remoteVersion.isHigherThan(currentVersion)) {
                                    case HIGHER:
                                        // show update dialog
                                        UpdateProgressStage updateStage = new UpdateProgressStage(currentVersion.getTrackId(), remoteVersion.getUserFriendlyVersionString());
                                        updateStage.initModality(Modality.APPLICATION_MODAL);
                                        updateStage.show();
                                        break;
                                    default:
                                        // inform already on this version or higher
                                        Platform.runLater(() -> {
                                            new TPAlertInfo("Update", Messages.getString("Updater.msg_already_on_this_or_higher_version")).showAwareAndWait();
                                        });
                                        break;
                                }
                            } else {
                                // inform already on this version or higher
                                Platform.runLater(() -> {
                                    new TPAlertInfo("Update", Messages.getString("Updater.msg_already_on_this_or_higher_version")).showAwareAndWait();
                                });
                            }
                            break;
                        case 52:
                            if (!Tools.isNullOrEmpty(action.getUrl())) {
                                Tools.openWebsite(action.getUrl());
                            }
                            break;
                        // Reads data entries 0, 1 and 2 by position, parsing entry 1 as a Version,
                        // so this action must carry at least three entries.
                        case 53:
                            // general update
                            UpdateGeneralProgressStage updateStage = new UpdateGeneralProgressStage(action.getUrl(), action.getData().get(0), Version.from(action.getData().get(1)), action.getData().get(2));
                            updateStage.show();
                            break;
                        // Data entry 0 is the code and entry 1 the name, and they are handed to
                        // addAllowedAppId name first.
                        case 60:
                            // allow an SDK plugin
                            String code = action.getData().get(0);
                            String name = action.getData().get(1);
                            Communication.addAllowedAppId(name, code);
                            break;
                        // Opens the downloader as a modal child of the main stage, for the running
                        // version's track id.
                        case 70:
                            // download premade controls
                            PremadeControlsDownloaderStage stage = new PremadeControlsDownloaderStage(MainJavaFXApp.currentVersion.getTrackId());
                            stage.initOwner(MainStage.ref);
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.show();
                            break;
                        // Data entry 0 is the extension handed to FileAssociationManager.
                        case 80:
                            // associate file extension
                            FileAssociationManager.get().associateExtension(action.getData().get(0));
                            break;
                        // The read flag sent is the value before this click, because any
                        // mark-as-read for the action runs only after the switch.
                        case 99:
                            // notify the plugin
                            PubSub.get().post(new PluginNotificationActionTriggered(notification.getOwnerPluginId(), notification.getId(), action.getId(), notification.isRead()));
                            break;
                        default:
                            break;
                }
                if (action.shouldMarkAsReadWhenExecuted()) {
                    NotificationManager.get().setAsRead(notification.getId());
                }
                if (action.shouldCloseNotificationCenter()) {
                    listener.onCloseNotificationCenterRequest();
                }
            });
            
            customActions.getChildren().add(actionLink);
            }
            
        }
        HBox.setMargin(body, new Insets(0, 0, 0, 20));
        
        container.getChildren().add(body);
        HBox.setHgrow(body, Priority.ALWAYS);
        
        
        // vertical splitter
        HBox splitter = new HBox();
        // A 1 px wide strip with a translucent blue fill serves as a vertical divider between the
        // content and the default actions.
        splitter.setStyle("-fx-background-color: #9ec0fe33;");
        HBox.setMargin(splitter, new Insets(0, 5, 0, 5));
        JavaFXUtils.setNodeExactWidth(splitter, 1);
        container.getChildren().add(splitter);
        
        // add container for default actions
        HBox defaultActionsContainer = new HBox();
        
        // Only unread notifications get a mark-as-read button; after a click the button stays on
        // this card, since nothing here rebuilds it.
        if (notification.isNotRead()) {
            Button btnMarkAsRead = new Button(Messages.getString("Notification.btn_label_mark_as_read"));
            // 92 by 64 px, wider than the 64 by 64 dismiss button.
            JavaFXUtils.setControlSize(btnMarkAsRead, 92, 64);
            btnMarkAsRead.setStyle("-fx-background-color: transparent;-fx-text-fill: #cccccc;");
            btnMarkAsRead.setGraphic(new ImageView(ImagePool.get().getImage("ic_message_read.png", BUTTON_ICON_SIZE, BUTTON_ICON_SIZE)));
            btnMarkAsRead.setAlignment(Pos.TOP_CENTER);
            btnMarkAsRead.setContentDisplay(ContentDisplay.TOP);
            btnMarkAsRead.setGraphicTextGap(10);
            btnMarkAsRead.setOnAction((event) -> {
                if (listener != null) {
                    listener.onMarkAsReadClicked(notification);
                }
            });
            defaultActionsContainer.getChildren().add(btnMarkAsRead);
        }
        
        // dismiss button
        Button btnDismiss = new Button(Messages.getString("Notification.btn_label_dismiss"));
        btnDismiss.setStyle("-fx-background-color: transparent;-fx-text-fill: #cccccc;");
        btnDismiss.setGraphic(new ImageView(ImagePool.get().getImage("icon_close.png", BUTTON_ICON_SIZE, BUTTON_ICON_SIZE)));
        btnDismiss.setAlignment(Pos.TOP_CENTER);
        btnDismiss.setContentDisplay(ContentDisplay.TOP);
        btnDismiss.setGraphicTextGap(10);
        // Dismiss only forwards the notification to the listener; any removal from
        // NotificationManager happens there.
        btnDismiss.setOnAction((event) -> {
            if (listener != null) {
                listener.onDismissClicked(notification);
            }
        });
        JavaFXUtils.setControlSize(btnDismiss, 64, 64);
        defaultActionsContainer.getChildren().add(btnDismiss);
        
        container.getChildren().add(defaultActionsContainer);
        
        // add the container to the layout
        getChildren().add(container);
        
        // resize
        JavaFXUtils.setNodeExactWidth(this, NotificationCenterStage.WIDTH - 40 - 30);
        
        // refresh visuals
        updateVisuals();
    }

    /**
     * Re-applies title and message, then replaces the whole inline style, including the plain dark
     * background set at the start of setupVisuals, with a gradient from the level colour to a
     * light blue. Both colours get 55 appended as a hex alpha, so the level colour must be a
     * six-digit #rrggbb value for the result to parse.
     */
    private void updateVisuals() {
        if (notification != null) {
            title.setText(notification.getTitle());
            bodyText.setText(notification.getMessage());
            setStyle("-fx-background-color: linear-gradient(from 0px 0px to 350px 64px, "+notification.getLevelHexColor()+"55, #9ec0fe55);-fx-background-radius: 10;");
        }
    }

    /**
     * Callbacks through which the card hands user choices back to its owner: the two default
     * buttons pass the shown notification, and custom actions flagged to close the center call
     * onCloseNotificationCenterRequest.
     */
    public static interface Listener {
        void onMarkAsReadClicked(Notification notification);
        void onDismissClicked(Notification notification);
        void onCloseNotificationCenterRequest();
    }
    
}
