/*
 * Shows a two-pixel, borderless, always-on-top window with a nearly transparent background. It
 * slides right by three pixels whenever the mouse enters or moves over it, and jumps back to x =
 * 100 once past 300. A timer changes the colour every ten seconds using a random leading hex digit
 * while keeping alpha 01; for example, 3 gives #3f000001.
 */
package app.os.macos;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AppNapHackStage extends Stage {
	private Timer timerSwitchColor = new Timer();
	private StackPane stageContainer = null;
	private int startX = 100;
	private int size = 2;
	public AppNapHackStage() {
		setAlwaysOnTop(true);
		initStyle(StageStyle.TRANSPARENT);
		stageContainer = new StackPane();
		// IMPORTANT: Alpha value set to 01!
		stageContainer.setStyle("-fx-background-color: #ff000001;");
		stageContainer.setOnMouseEntered(event -> {
			if(getX() > 300)
				setX(100);
			else
				setX(getX() + size + 1);
		});
		stageContainer.setOnMouseMoved(event -> {
			if(getX() > 300)
				setX(100);
			else
				setX(getX() + size + 1);
		});
		Scene scene = new Scene(stageContainer, size, size);
		scene.setFill(Color.TRANSPARENT);
		setScene(scene);
		
		timerSwitchColor.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, so the style change is posted to the
				// JavaFX application thread.
				Platform.runLater(() -> {
					 Random rnd = new Random();
					 int rndVal = rnd.nextInt(10);
						stageContainer.setStyle("-fx-background-color: #" + rndVal +"f000001;");
						
				});
			}
		}, 10000, 10000);
		
		
	}
}
