/*
 * Title bar of the control (button) editor window: the upper-cased title, a grey label with the
 * current mouse position (refreshed by the editor through updateMouseLocation while a button
 * control is edited, so screen coordinates for mouse actions can be read off), a quick-actions
 * menu with help links, and maximize and close buttons ordered per OS. The close button acts like
 * the editor's Cancel button. The stage makes the bar its drag handle.
 */
package app.core.tpcontrols.base;

import app.core.MainJavaFXApp;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.utils.Mouse;
import app.utils.OSUtils;
import app.utils.Tools;

import java.awt.Point;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ControlEditTitleBar extends BorderPane {

	private Stage parentStage;
	private Label lblMouseInfo;

	public ControlEditTitleBar(Stage parentStage, String title) {
		this.parentStage = parentStage;

		getStyleClass().add("generalTitleBar");

		Label titleLbl = new Label(title.toUpperCase());
		titleLbl.getStyleClass().add("generalTitleBarText");

		lblMouseInfo = new Label("");
		lblMouseInfo.setStyle("-fx-text-fill: #777777;");
		HBox.setMargin(lblMouseInfo, new Insets(10, 0, 0, 30));

		HBox buttonContainer = new HBox(10);

		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}
		exitButton.setFocusTraversable(false);
		exitButton.setOnAction(event -> close());

		Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		maxButton.setFocusTraversable(false);
		maxButton.setOnAction(event -> {
			if (this.parentStage != null) {
				this.parentStage.setMaximized(!this.parentStage.isMaximized());
			}
		});

		Button settingsButton = new Button();
		settingsButton.getStyleClass().add("settingsButton");
		Tooltip tooltip = new Tooltip(Messages.getString("MainScreen.tooltip.quick_actions"));
		tooltip.setShowDelay(Duration.millis(1.0));
		tooltip.setStyle("-fx-font-size: 12px;");
		settingsButton.setTooltip(tooltip);
		settingsButton.setFocusTraversable(false);
		settingsButton.setOnAction(event -> showQuickActions(settingsButton));

		HBox leftContainer = new HBox(10);
		if (OSUtils.isMacOs()) {
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(titleLbl);
			leftContainer.getChildren().add(lblMouseInfo);

			buttonContainer.getChildren().add(settingsButton);
		} else {
			leftContainer.getChildren().add(titleLbl);
			leftContainer.getChildren().add(lblMouseInfo);

			buttonContainer.getChildren().add(settingsButton);
			buttonContainer.getChildren().add(maxButton);
			buttonContainer.getChildren().add(exitButton);
		}
		setLeft(leftContainer);
		setRight(buttonContainer);
	}

	/**
	 * Same as the editor's Cancel button: ignored right after a resize of the window (the flag is
	 * reset), otherwise the editor closes without saving.
	 */
	private void close() {
		if (parentStage instanceof TouchButtonStage) {
			TouchButtonStage stage = (TouchButtonStage) parentStage;
			if (!stage.isStagedResized.get()) {
				stage.discardAndClose();
			}
			stage.isStagedResized.set(false);
		} else if (parentStage != null) {
			parentStage.hide();
		}
	}

	/**
	 * The menu is built anew on every click and opens just below the button.
	 */
	private void showQuickActions(Button settingsButton) {
		if (parentStage == null) {
			return;
		}

		ContextMenu popup = new ContextMenu();

		MenuItem showProcessesItem = new MenuItem();
		showProcessesItem.setText(Messages.getString("Tools.label_show_current_processes"));
		showProcessesItem.setOnAction(e -> {
			// The static isShown flag keeps the process list to one window at a time.
			if (ProcInfoListStage.isShown.get() == false) {
				ProcInfoListStage stageProcesses = new ProcInfoListStage();
				stageProcesses.initOwner(parentStage);

				Point p = Tools.getStartLocation(700, 400, parentStage.getX(), parentStage.getY(), parentStage.getWidth(), parentStage.getHeight());
				stageProcesses.setX(p.x);
				stageProcesses.setY(p.y);

				stageProcesses.show();
			}
		});
		popup.getItems().add(showProcessesItem);

		popup.getItems().add(new SeparatorMenuItem());

		MenuItem helpFaqMenuItem = new MenuItem();
		helpFaqMenuItem.setText(Messages.getString("General_faq"));
		helpFaqMenuItem.setOnAction(e -> Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/faq.php"));
		popup.getItems().add(helpFaqMenuItem);

		MenuItem helpActionDocsMenuItem = new MenuItem();
		helpActionDocsMenuItem.setText(Messages.getString("General.label_actions_documentation"));
		helpActionDocsMenuItem.setOnAction(e -> Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/docs/"));
		popup.getItems().add(helpActionDocsMenuItem);

		popup.show(settingsButton, settingsButton.getLayoutX() + parentStage.getX() + settingsButton.getParent().getLayoutX(), parentStage.getY() + settingsButton.getHeight());
	}

	/**
	 * Shows the current pointer position next to the title.
	 */
	public void updateMouseLocation() {
		if (lblMouseInfo != null) {
			lblMouseInfo.setText(Messages.getString("General.current_mouse_position") + " - " + Mouse.debug());
		}
	}

	/**
	 * Drops the handlers and the stage reference when the editor is cleaned up.
	 */
	public void cleanUp() {
		setOnMousePressed(null);
		setOnMouseDragged(null);
		setOnMouseClicked(null);
		parentStage = null;
	}
}
