/*
 * Shows a web page in an undecorated, draggable window with a title bar and a single OK button
 * (JavaFXUtils.addBottomOk) that closes it. ESC closes it as well.
 */
package app.frames;

import app.utils.JavaFXUtils;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class WebviewStage extends Stage {

	private double xOffset = 0;
	private double yOffset = 0;

	private WebView browser;

	public WebviewStage(String title, String url, int width, int height) {
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");

		BorderPane root = new BorderPane();

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, title);
		setDraggable(titleBar);
		root.setTop(titleBar);

		VBox center = new VBox();
		browser = new WebView();
		VBox.setVgrow(browser, Priority.ALWAYS);
		center.getChildren().add(browser);
		root.setCenter(center);

		root.setBottom(JavaFXUtils.addBottomOk(this, event -> close()));

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				close();
			}
		});
		setScene(scene);

		if (url != null && !url.isBlank()) {
			browser.getEngine().load(url);
		}
	}

	/**
	 * Moves the undecorated window by its title bar.
	 */
	private void setDraggable(BorderPane bar) {
		bar.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});
		bar.setOnMouseDragged(event -> {
			setX(event.getScreenX() - xOffset);
			setY(event.getScreenY() - yOffset);
		});
	}
}
