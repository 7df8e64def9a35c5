/*
 * Window that opens when a saved tweet action is edited. The Twitter integration has been removed,
 * so there is nothing left to change: setData shows what the action holds, one saved field per
 * line, in a read-only text area, and the confirm button and Escape close the window. Like the
 * other undecorated dialogs it is moved by dragging its title bar.
 */
package app.integrations.twitter;

import app.core.api.actions.BaseAction;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONObject;

public class AddTwitterTweetStage extends Stage {

	private AddTwitterTweetStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;

	private TextArea contentArea;

	/**
	 * The arguments are not used; the edit window factory passes null.
	 */
	public AddTwitterTweetStage(Stage parent, Object[] args) {
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("ActionCat.twitter"));
		titleBar.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});
		titleBar.setOnMouseDragged(event -> {
			ref.setX(event.getScreenX() - xOffset);
			ref.setY(event.getScreenY() - yOffset);
		});
		root.setTop(titleBar);

		contentArea = new TextArea();
		contentArea.setEditable(false);
		contentArea.setWrapText(true);
		contentArea.getStyleClass().add("StandardTextfield");
		BorderPane.setMargin(contentArea, new Insets(10, 20, 10, 20));
		root.setCenter(contentArea);

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 600, 300);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				ref.hide();
			}
			event.consume();
		});
	}

	/**
	 * Shows the saved fields of the action, leaving out its type and enabled flag.
	 */
	public void setData(BaseAction action) {
		StringBuilder text = new StringBuilder();
		JSONObject saved = action.toJson();
		for (String key : saved.keySet()) {
			if (key.equals(BaseAction.KEY_TYPE) || key.equals(BaseAction.KEY_ISENABLED)) {
				continue;
			}
			text.append(key).append(": ").append(saved.get(key)).append("\n");
		}
		contentArea.setText(text.toString());
	}
}
