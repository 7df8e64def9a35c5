/*
 * Helpers that drive the app the way a user would: mouse moves, clicks, key chords and clipboard
 * access through one shared JavaFX Robot. Each Robot call is posted to the FX thread with
 * runLater, and the calling worker thread then sleeps for a fixed time so the UI can react before
 * the next step. The GUI helpers are fixed screen positions that assume the window layout set by
 * prepareStandardSetup and positionTouchButtonStage.
 */
package app.tests;

import app.frames.TouchButtonStage;
import app.mainscreen.MainStage;
import app.utils.Tools;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

public class TestSuiteShortcuts {

	
	/**
	 * runLater returns at once, so these pauses after paste and click steps are the only pacing
	 * between steps.
	 */
	private static long SLEEPTIME_PASTE_TEXT = 200;
	private static long SLEEPTIME_MOUSE_CLICK = 500;
	private static Robot robot = new Robot();
	
	/**
	 * Calling this empty method forces the class to initialise, and so builds the static Robot, on
	 * the caller's thread; runTests_v403000 calls it before starting its worker, and a JavaFX
	 * Robot must be created on the FX application thread.
	 */
	public static void init() {
		
	}
	
	/**
	 * Positions the main window and leaves the app in a standard state for testing.
	 */
	public static void prepareStandardSetup() {
		Platform.runLater(()->{
			MainStage.ref.setX(100);
			MainStage.ref.setY(100);
			MainStage.ref.setWidth(1900);
			MainStage.ref.setHeight(1000);
			
			MainStage.ref.updateVisuals(false);
		});
		
		// The pauses let the window geometry, and then the focus request, take effect before the
		// tests start clicking.
		sleep(500);
		Platform.runLater(()->{
			MainStage.ref.requestFocus();
		});
		sleep(500);
	}
	
	/**
	 * An interrupt is printed and swallowed, so the sleep simply ends early and the caller carries
	 * on.
	 */
	public static void sleep(long millis) {
		try {
                Thread.sleep(millis);
        } catch (InterruptedException e) {
                e.printStackTrace();
        }
	}
	
	public static void mouseMove(int i, int j) {

		// Unlike the click helpers, this does not wait afterwards.
		Platform.runLater(() ->{
			robot.mouseMove(new Point2D(i, j));
		});
	}

	public static void mouseClick(int i, int j) {
		Platform.runLater(() ->{
			robot.mouseMove(new Point2D(i, j));
			robot.mouseClick(MouseButton.PRIMARY);
		});
		sleep(SLEEPTIME_MOUSE_CLICK);
	}
	
	public static void rightMouseClick(int i, int j) {
		Platform.runLater(() ->{
			robot.mouseMove(new Point2D(i, j));
			robot.mouseClick(MouseButton.SECONDARY);
		});
		sleep(SLEEPTIME_MOUSE_CLICK);
	}
	
	public static void doubleMouseClick(int i, int j) {
		Platform.runLater(() ->{
			robot.mouseMove(new Point2D(i, j));
			robot.mouseClick(MouseButton.PRIMARY);
			robot.mouseClick(MouseButton.PRIMARY);
		});
		sleep(SLEEPTIME_MOUSE_CLICK);
	}
	
	public static void selectAll() {
		Platform.runLater(() ->{
	        robot.keyPress(KeyCode.CONTROL);
	        robot.keyPress(KeyCode.A);
	        robot.keyRelease(KeyCode.A);
	        robot.keyRelease(KeyCode.CONTROL);
        });
	}
	
	public static void pasteText(String text) {
		// The clipboard content is set and Ctrl+V is pressed in the same FX task, so the paste
		// sees the new text.
		Platform.runLater(() ->{
	        // Set the text to the clipboard
	        Clipboard clipboard = Clipboard.getSystemClipboard();
	        ClipboardContent content = new ClipboardContent();
	        content.putString(text);
	        clipboard.setContent(content);
	        
	        robot.keyPress(KeyCode.CONTROL);
	        robot.keyPress(KeyCode.V);
	        robot.keyRelease(KeyCode.V);
	        robot.keyRelease(KeyCode.CONTROL);
        });
		sleep(SLEEPTIME_PASTE_TEXT);
	}
	
	/**
	 * Must be called off the FX thread, because it waits on the latch for an FX task that could
	 * never run if the FX thread were blocked here. Returns null when the clipboard holds no
	 * string.
	 */
	public static String copyAndGet() {
	        AtomicReference<String> result = new AtomicReference<>();
	        CountDownLatch latch = new CountDownLatch(1);

	        Platform.runLater(() -> {
	            // Simulate Ctrl+C (copy)
	            robot.keyPress(KeyCode.CONTROL);
	            robot.keyPress(KeyCode.C);
	            robot.keyRelease(KeyCode.C);
	            robot.keyRelease(KeyCode.CONTROL);
	        });
	            
	        // Wait for the clipboard to be updated
	        TestSuiteShortcuts.sleep(500);

	        Platform.runLater(() -> {
	            Clipboard clipboard = Clipboard.getSystemClipboard();
	            result.set(clipboard.getString());
	            latch.countDown();
	        });

	        // Wait for the clipboard operation to complete
	        try {
	            latch.await();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }

	        return result.get();
	}
	
	public static boolean openPage(String pagePath) {
		return MainStage.ref.testHelperOpenPage(pagePath);
	}
	
	//===========================================================================================================================================
	// GUI spezifische Helfer
	
	public static void OpenPages() {
		TestSuiteShortcuts.mouseClick(200, 155);
	}
	
	public static void openSettings() {
		TestSuiteShortcuts.mouseClick(897, 155);
	}
	
	public static void openSettingsObs() {
		TestSuiteShortcuts.mouseClick(200, 519);
	}
	
	public static void openSettingsTwitch() {
		TestSuiteShortcuts.mouseClick(200, 555); // open twitch settings
	}
	
	public static TouchButtonStage getTouchButtonStageRef() {
		// Returns the first open window whose class is exactly TouchButtonStage, so subclasses do
		// not match, or null when none is open.
		var window = Window.getWindows();
		for (Window w: window) {
			if(w.getClass().equals(TouchButtonStage.class)) {
				return ((TouchButtonStage)w);
			}
		}
		return null;
	}
	
	public static boolean positionTouchButtonStage() {
		AtomicReference<TouchButtonStage> found = new AtomicReference<>();
		Tools.runAndWait(() -> found.set(TestSuiteShortcuts.getTouchButtonStageRef()));
		TouchButtonStage stage = found.get();
		if(stage != null) {
			Platform.runLater(() -> {
				stage.setX(200);
				stage.setY(200);
				stage.setWidth(1900);
				stage.setHeight(1000);
			});
			// Returns true as soon as the stage is found; the move and resize happen later on the
			// FX thread, so callers sleep before they click.
			return true;
		}
		return false;
	}
	
	public static void clickButtonStageApply() {
		TestSuiteShortcuts.mouseClick(1170, 1170);
	}
}
