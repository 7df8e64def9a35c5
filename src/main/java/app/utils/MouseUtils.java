/*
 * Moves, drags and clicks the system mouse through one of two robot backends chosen by an integer
 * method code, and reads the pointer position. Each backend's robot is created lazily on first use
 * and kept in a static field shared by all calls. If creation fails, later actions are skipped or
 * fail. Relative operations read the current position first and then call the absolute variant.
 * Cursor shape changes are queued onto the JavaFX application thread, because scene state must be
 * changed there.
 */
package app.utils;

import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;

import java.awt.AWTException;
import java.awt.event.InputEvent;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

public class MouseUtils {

    /**
     * Method codes passed as the method argument to setPos, dragTo and click; any other value
     * falls to an empty default and does nothing.
     */
    public static final int METHOD_JAVAFX_ROBOT = 1;
    public static final int METHOD_AWT_ROBOT = 2;
    public static final int METHOD_LOW_LEVEL = 3; // Not implemented

    /**
     * Pairs each method code with a label looked up through Messages; the second list leaves out
     * the low-level code so only the two robot backends can be offered.
     */
    public static ArrayList<IntStringPair> clickSystem = new ArrayList<IntStringPair>();
    public static ArrayList<IntStringPair> clickSystemWithoutLowLevel = new ArrayList<IntStringPair>();
    static {
        clickSystem.add(new IntStringPair(METHOD_JAVAFX_ROBOT, Messages.getString("General.legacy")));
        clickSystem.add(new IntStringPair(METHOD_AWT_ROBOT, Messages.getString("General.normal")));
        clickSystem.add(new IntStringPair(METHOD_LOW_LEVEL, Messages.getString("Option.mouse_method_lowlevel")));
        
        clickSystemWithoutLowLevel.add(new IntStringPair(METHOD_JAVAFX_ROBOT, Messages.getString("General.legacy")));
        clickSystemWithoutLowLevel.add(new IntStringPair(METHOD_AWT_ROBOT, Messages.getString("General.normal")));
    }

    /**
     * Lazily created JavaFX robot shared by every method here; it stays null while construction
     * keeps throwing.
     */
    private static Robot robot = null;
    private static java.awt.Robot awtRobot = null;


    /**
     * Creates the JavaFX robot on the first call and swallows any construction exception. It
     * returns whether a robot is now available, so a failed attempt is simply retried on the next
     * call.
     */
    private static boolean ensureJfxRobotCreation() {
        if (robot == null)
            try {
                robot = new Robot();
            } catch(Exception e){}
        if (robot!= null)
            return true;
        else
            return false;
    }
    /**
     * Same lazy pattern for the AWT robot; only AWTException is caught, and false lets callers
     * skip the action.
     */
    private static boolean ensureAwtRobotCreation() {
        if (awtRobot == null)
            try {
                awtRobot = new java.awt.Robot();
            } catch (AWTException e) {
            }
        if (awtRobot != null)
            return true;
        else
            return false;
    }

    /**
     * Reads X from the JavaFX robot, creating it if needed; movePos and the relative dragTo use
     * this reading as their origin.
     */
    @Deprecated
    public static double getPosXIncorrect() {
        ensureJfxRobotCreation();
        return robot.getMouseX();
    }

    @Deprecated
    public static double getPosYIncorrect() {
        ensureJfxRobotCreation();
        return robot.getMouseY();
    }

    /**
     * Reads the pointer through AWT MouseInfo, which returns null when no pointer is available; in
     * that case 500 is returned as a fixed fallback.
     */
    @Deprecated
    public static double getPosX() {
        if (java.awt.MouseInfo.getPointerInfo()!= null)
            return java.awt.MouseInfo.getPointerInfo().getLocation().getX();
        else
            return 500d;
    }

    @Deprecated
    public static double getPosY() {
        if (java.awt.MouseInfo.getPointerInfo()!= null)
            return java.awt.MouseInfo.getPointerInfo().getLocation().getY();
        else
            return 500d;
    }

	/**
	 * Both cursor methods queue the change with Platform.runLater, so they can be called from any
	 * thread and return before the cursor actually changes; the stage must have a scene by the
	 * time the task runs.
	 */
	public static void showDefaultPointer( Stage stage ) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                stage.getScene().setCursor( Cursor.DEFAULT );
            }
        });
    }

    public static void showWaitingPointer( Stage stage ) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                stage.getScene().setCursor( Cursor.WAIT );
            }
        });
        
    }

    /**
     * Defaults to the JavaFX robot backend.
     */
    public static void setPos(int x, int y) {
        setPos(x, y, METHOD_JAVAFX_ROBOT);
    }

    public static void setPos(int x, int y, int method) {
        Logger.get().log("Utilities", "Moving mouse to " + x + ", " + y + " using method " + method);

        switch(method) {
            case METHOD_JAVAFX_ROBOT:
                // This CAN be called from non jfx threads, so a runlater is needed.
                Platform.runLater( () -> { if (ensureJfxRobotCreation()) robot.mouseMove(x, y); });
            break;
            case METHOD_AWT_ROBOT:
                // The AWT robot moves synchronously on the calling thread, unlike the JavaFX path,
                // which returns before the move happens.
                if (ensureAwtRobotCreation())
                    awtRobot.mouseMove(x, y);
            break;
            // Only logs a warning, then falls through to the empty default.
            case METHOD_LOW_LEVEL:
                Logger.get().logWarning("Utilities", "Mouse Move for low level is not implemented currently. This should not have been triggered.");
            default:
        }
    }

    /**
     * Moves by an offset from the current JavaFX-robot position, e.g. (10, -5) from (300, 200)
     * lands at (310, 195); this runs on the calling thread, not through runLater.
     */
    public static void movePos(int x, int y) {
        if (ensureJfxRobotCreation())
            robot.mouseMove(x + getPosXIncorrect(), y + getPosYIncorrect());
    }




    /**
     * Turns the offsets into an absolute end point and truncates the start to int before
     * delegating, e.g. offsets (50, 0) from (120.7, 80.2) drag from (120, 80) to (170, 80).
     */
    public static void dragTo(int xEnd, int yEnd, int speedInMs, int method, int mouseType) {
        // The end position is relative to the current mouse position
        double startX = getPosXIncorrect();
        double startY = getPosYIncorrect();
        xEnd = (int)(xEnd + startX);
        yEnd = (int)(yEnd + startY);
        dragTo((int)startX, (int)startY, xEnd, yEnd, speedInMs, method, mouseType);
    }

    /**
     * Presses the button at the start, walks toward the end in speedInMs/10 steps with 10 ms
     * between them, always ends with an exact move to the end point, then releases. mouseType 1 is
     * middle, 2 is right, and anything else is left.
     */
    public static void dragTo(int startX, int startY, int xEnd, int yEnd, int speedInMs, int method, int mouseType) {
        switch(method) {
            case METHOD_JAVAFX_ROBOT:
                ensureJfxRobotCreation();
                robot.mouseMove(startX, startY);
                if (mouseType == 1)
                    robot.mousePress(MouseButton.MIDDLE);
                else if (mouseType == 2)
                    robot.mousePress(MouseButton.SECONDARY);
                else
                    robot.mousePress(MouseButton.PRIMARY);
                // Integer division picks the step count: speedInMs 250 gives 25 steps. Values 1 to
                // 9 give 0 steps, so the loop is skipped and only the final move runs; 0 is mapped
                // to a single step.
                double stepsJfx = (double)((speedInMs==0)?1:speedInMs / 10);
                // Per-step deltas are doubles, so truncation does not build up. From (100,100) to
                // (200,150) in 25 steps, each step adds 4.0 and 2.0, and step 1 lands at
                // (104,102).
                double stepSizeXJfx =  (xEnd - startX) / stepsJfx;
                double stepSizeYJfx =  (yEnd - startY) / stepsJfx;
                for (int i = 1; i <= stepsJfx ;i++) {
                    int x = (int)(startX + stepSizeXJfx * i);
                    int y = (int)(startY + stepSizeYJfx * i);
                    robot.mouseMove(x, y);
                    Tools.sleep(10);
                }
                // The exact final move lands on the end point even when interpolation truncated
                // the last step or the loop never ran.
                robot.mouseMove(xEnd, yEnd);
                if (mouseType == 1)
                    robot.mouseRelease(MouseButton.MIDDLE);
                else if (mouseType == 2)
                    robot.mouseRelease(MouseButton.SECONDARY);
                else
                    robot.mouseRelease(MouseButton.PRIMARY);
            break;
            case METHOD_AWT_ROBOT:
                // If the AWT robot cannot be created, the whole drag is skipped, press and release
                // included.
                if (ensureAwtRobotCreation()) {
                    awtRobot.mouseMove(startX, startY);
                    if (mouseType == 1)
                        awtRobot.mousePress(java.awt.event.InputEvent.BUTTON2_DOWN_MASK);
                    else if (mouseType == 2)
                        awtRobot.mousePress(java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
                    else
                        awtRobot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
                    // Same step arithmetic as the JavaFX branch; BUTTON2 and BUTTON3 masks select
                    // middle and right.
                    double steps = (double)((speedInMs==0)?1:speedInMs / 10);
                    double stepSizeX =  (xEnd - startX) / steps;
                    double stepSizeY =  (yEnd - startY) / steps;
                    for (int i = 1; i <= steps ;i++) {
                        int x = (int)(startX + stepSizeX * i);
                        int y = (int)(startY + stepSizeY * i);
                        awtRobot.mouseMove(x, y);
                        Tools.sleep(10);
                    }
                    awtRobot.mouseMove(xEnd, yEnd);
                    if (mouseType == 1)
                        awtRobot.mouseRelease(java.awt.event.InputEvent.BUTTON2_DOWN_MASK);
                    else if (mouseType == 2)
                        awtRobot.mouseRelease(java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
                    else
                        awtRobot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
                }
            break;
            case METHOD_LOW_LEVEL:
                Logger.get().logWarning("Utilities", "Click method is not implemented for the low level method. Contact the developer if this is given issues.");
            break;
            default:
            break;
        }
    }




    // button = 0: left
    //        = 1: middle
    //        = 2: right
    //        = 3: left double click
    public static void click(int buttonType, int duration, int method) {
        // duration is used both as the hold time and as the gap. A double click holds, waits, and
        // holds again, so it spans about three durations.
        Logger.get().log("Utilities", "Clicking mouse button "+buttonType+" for "+duration+"ms");

        // Set only by buttonType 3 in either branch; it adds a second press and release after the
        // first.
        boolean doDoubleClick = false;
        switch(method) {
            case METHOD_JAVAFX_ROBOT:
                ensureJfxRobotCreation();
                // Starts as the primary button, so an unknown buttonType still clicks left.
                javafx.scene.input.MouseButton mouseButton = MouseButton.PRIMARY;

                switch(buttonType) {
                    case 0:
                        mouseButton = MouseButton.PRIMARY;
                    break;
                    case 1:
                        mouseButton = MouseButton.MIDDLE;
                    break;
                    case 2:
                        mouseButton = MouseButton.SECONDARY;
                    break;
                    case 3: // Double Click
                        mouseButton = MouseButton.PRIMARY;
                        doDoubleClick = true;
                    break;
                    default:
                }

                robot.mousePress(mouseButton);
                Tools.sleep(duration);
                robot.mouseRelease(mouseButton);
                if (doDoubleClick) {
                    Tools.sleep(duration);
                    robot.mousePress(mouseButton);
                    Tools.sleep(duration);
                    robot.mouseRelease(mouseButton);
                }
                break;
            case METHOD_AWT_ROBOT:
                if (ensureAwtRobotCreation()) {
                    // Same mapping onto AWT masks; an unknown buttonType keeps BUTTON1, the left
                    // button.
                    int awtMouseButton = InputEvent.BUTTON1_DOWN_MASK;

                    switch(buttonType) {
                        case 0:
                            awtMouseButton = InputEvent.BUTTON1_DOWN_MASK;
                            break;
                        case 1:
                            awtMouseButton = InputEvent.BUTTON2_DOWN_MASK;
                            break;
                        case 2:
                            awtMouseButton = InputEvent.BUTTON3_DOWN_MASK;
                            break;
                        case 3: // Double Click
                            awtMouseButton = InputEvent.BUTTON1_DOWN_MASK;
                            doDoubleClick = true;
                            break;
                        default:
                    }

                    awtRobot.mousePress(awtMouseButton);
                    Tools.sleep(duration);
                    awtRobot.mouseRelease(awtMouseButton);
                    if (doDoubleClick) {
                        Tools.sleep(duration);
                        awtRobot.mousePress(awtMouseButton);
                        Tools.sleep(duration);
                        awtRobot.mouseRelease(awtMouseButton);
                    }
                }
            break;
            // The low-level code only logs a warning and clicks nothing.
            case METHOD_LOW_LEVEL:
                Logger.get().logWarning("Utilities", "Click method is not implemented for the low level method. Contact the developer if this is given issues.");
            break;
            default:
            break;
        }
    }
}
