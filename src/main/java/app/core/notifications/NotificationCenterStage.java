/*
 * Builds the undecorated pop-up window that lists NotificationManager's notifications in an unread
 * section and a read section, under a bar with a clear-all link. Opening the window pauses the
 * manager's blinking, and closing it through tryClose resumes it. Each user action (mark read,
 * dismiss, clear all) first changes NotificationManager and then calls refresh. refresh rebuilds
 * the whole list from the manager rather than editing the existing views.
 */
package app.core.notifications;

import app.core.alert.TPAlertYesNo;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class NotificationCenterStage extends Stage {

	
	/**
	 * Sets both the scene size and the fader geometry in getNotificationsList, so a change must be
	 * made before construction to keep the two in step.
	 */
	public static int WIDTH = 700;
	public static int HEIGHT = 400;
	
	private BorderPane root;
	/**
	 * Replaced on every call to getNotificationsList. refresh depends on this to scroll the newly
	 * built pane.
	 */
	private ScrollPane scrollContainer;
	
	public NotificationCenterStage() {
        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer, this);
        
        root = new BorderPane();
        
        root.setCenter(getNotificationsList());
        root.setTop(getNotificationControls());
        stageContainer.getChildren().add(root);
        
        Scene scene = new Scene(stageContainer, WIDTH, HEIGHT);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);
        
        // Close when the stage loses focus
        focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
				// The first Boolean is the previous focus value, so true here means the stage has
				// just lost focus.
				if (wasFocused) {
					tryClose();
				}
			}
		});
        
        // Paired with the resumeBlinking call in tryClose.
        NotificationManager.get().pauseBlinking();
	}
	
	private Node getNotificationControls() {
		// BUTTON BAR
		BorderPane pane = new BorderPane();
        Hyperlink clearAllButton = new Hyperlink(Messages.getString("NotificationCenter.actions.clear_all_notifications"));
        String solidButtonStyle = "-fx-text-fill: #ffffff;"
				+ "\t-fx-font-size: 12;"
				+ "\t-fx-padding: 4 10 4 10;";
        solidButtonStyle += "-fx-border-color: #5f5f5f;"
				+ "-fx-border-size: 1px;"
				+ "-fx-border-radius: 6px;";
        clearAllButton.setStyle(solidButtonStyle);
        
        // The confirmation is application-modal and owned by the main stage. Notifications are
        // removed and the list rebuilt only when the user answers yes.
        clearAllButton.setOnAction(event -> {
			// ASK Are you sure
			TPAlertYesNo alert = new TPAlertYesNo(Messages.getString("NotificationCenter.message.are_you_sure_to_clear_all_notification"));
			alert.initModality(Modality.APPLICATION_MODAL);
			alert.initOwner(MainStage.ref);
			if (alert.showAndWaitForResult()) {
				NotificationManager.get().removeAllNotifications();
				refresh();
			}
        });
        
        BorderPane.setMargin(clearAllButton, new Insets(36f, 8f, 0f, 0f));
        pane.setRight(clearAllButton);
 
		return pane;
	}

	/**
	 * Runs on the JavaFX thread through runLater. It closes the window and then resumes the
	 * blinking that the constructor paused.
	 */
	protected void tryClose() {
		Platform.runLater(() -> {
			close();
			NotificationManager.get().resumeBlinking();			
		});
	}

	private Node getNotificationsList() {
		
		StackPane mainContainer = new StackPane();
		VBox mainScrollContainer = new VBox();
		scrollContainer = new ScrollPane(); 
		scrollContainer.setStyle("-fx-background-color: transparent");
		scrollContainer.setStyle("-fx-background: transparent");
		scrollContainer.getStyleClass().add("OnPressActionScrollPane");
		VBox notificationContainer = new VBox();
		notificationContainer.setStyle("-fx-background-color: transparent");
		notificationContainer.setStyle("-fx-background: transparent");
		
		// NEW LIST
		boolean shouldShowBecauseAllEmpty = (NotificationManager.get().getNotifications(true).size() + NotificationManager.get().getNotifications(false).size()) == 0;
		loadNotificationList(notificationContainer, Messages.getString("NotificationCenter.title_new"), false, shouldShowBecauseAllEmpty);
		loadNotificationList(notificationContainer, Messages.getString("NotificationCenter.title_old"), true, false);
		scrollContainer.setContent(notificationContainer);
		mainScrollContainer.getChildren().add(scrollContainer);
		mainContainer.getChildren().add(mainScrollContainer);
		
		// Overlay that fades the bottom 84 pixels into the scene colour. With HEIGHT 400 the
		// gradient runs from y 400 up to y 316. A width of 700 - 4 - 16 = 680 plus a 16-pixel
		// right margin leaves the rightmost strip uncovered. Because it is mouse-transparent,
		// clicks reach the notifications beneath it.
		HBox fader = new HBox();
		JavaFXUtils.setControlSize(fader, WIDTH - 4 - 16, HEIGHT - 4);
		StackPane.setMargin(fader, new Insets(0, 16f, 0, 0f));
		fader.setStyle("-fx-background-color: linear-gradient(from 0px " + HEIGHT + "px to 0px " + (HEIGHT - 84) + "px, #1e1e1e, transparent);");
		fader.setMouseTransparent(true);
		mainContainer.getChildren().add(fader);
		
		
		return mainContainer;
	}
	
	private void loadNotificationList(VBox container, String title, boolean isRead, boolean shouldShowIfEmpty) {
		
		boolean isEmpty = true;
		
		ArrayList<Notification> notifications = NotificationManager.get().getNotifications(isRead);
		if (notifications.size() > 0 || shouldShowIfEmpty) {
			
			Label lblTitle = new Label(title);
			lblTitle.getStyleClass().add("MainScreenTitleText");
			container.getChildren().add(lblTitle);
			
			for (Notification n : notifications) {
				isEmpty = false;
				// Each callback updates NotificationManager by notification id before calling
				// refresh, so the rebuilt list shows the change.
				NotificationView view = new NotificationView(n, new NotificationView.Listener() {
					@Override
					public void onMarkAsReadClicked(Notification notification) {
						NotificationManager.get().setAsRead(notification.getId());
						refresh();
					}
					@Override
					public void onDismissClicked(Notification notification) {
						NotificationManager.get().removeNotificationWithId(notification.getId());
						refresh();
					}
					@Override
					public void onCloseNotificationCenterRequest() {
						refresh();
						hide();
					}
				});
				container.getChildren().add(view);
				VBox.setMargin(view, new Insets(10.0, 20.0, 10.0, 20.0));
			}
			
			// isEmpty stays true only when the section was forced on with no notifications.
			if (isEmpty) {
				Label lbl = new Label(Messages.getString("NotificationCenter.message_no_notifications"));
				lbl.setWrapText(true);
				lbl.setStyle("-fx-font-size: 12px;-fx-text-fill: #bbbbbb;");
				container.getChildren().add(lbl);
				VBox.setMargin(lbl, new Insets(10.0, 20.0, 10.0, 20.0));
			}
			
			HBox spacer = new HBox();
			JavaFXUtils.setNodeExactHeight(spacer, 30);
			container.getChildren().add(spacer);
			
		}
		
	}

	/**
	 * setCenter must come first, because getNotificationsList replaces scrollContainer and the
	 * scroll position must then be set on the new pane.
	 */
	private void refresh() {
		root.setCenter(getNotificationsList());
		scrollContainer.setVvalue(0.0001d);
	}
}
