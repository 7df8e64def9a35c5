/*
 * Shows a small always-on-top window that, while tracking is on, displays the screen position of
 * the pointer every 100 ms, read through the JavaFX Robot.
 */
package app.tests;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MouseLocationStage extends Stage {

	private Label locationLabel;
	private Timeline timeline;
	private Robot robot;

	public MouseLocationStage() {
		locationLabel = new Label("Mouse Location: ");
		locationLabel.setStyle("-fx-font-size: 30px;");
		locationLabel.setPadding(new Insets(20,20,20,20));
		VBox root = new VBox(locationLabel);
		Scene scene = new Scene(root, 300, 100);
		setTitle("Mouse Location Tracker");
		setScene(scene);
		setAlwaysOnTop(true);

		// Initialize Robot
		robot = new Robot();

		// Initialize Timeline to update location
		timeline = new Timeline(new KeyFrame(Duration.millis(100), event -> updateMouseLocation()));
		// Repeats until stopTracking; the KeyFrame handler runs on the FX thread, where the Robot
		// may be queried.
		timeline.setCycleCount(Timeline.INDEFINITE);
	}

	private void updateMouseLocation() {
		double mouseX = robot.getMouseX();
		double mouseY = robot.getMouseY();
		// Coordinates are cut to whole pixels, so 812.6 is shown as 812.
		locationLabel.setText((int)mouseX + ", " + (int)mouseY);
	}

	public void startTracking() {
		timeline.play();
		this.show();
	}
	
	public void stopTracking() {
		timeline.stop();
		this.hide();
	}
}
