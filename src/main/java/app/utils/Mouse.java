/*
 * Reads the pointer position either through a JavaFX Robot or through AWT. It maps a JavaFX screen
 * coordinate onto the matching AWT device by keeping its offset from the screen's origin. The
 * Robot is created when the class is first initialised, which JavaFX only allows on its
 * application thread.
 */
package app.utils;

import java.awt.GraphicsDevice;
import java.awt.MouseInfo;
import java.awt.Point;

import javafx.geometry.Rectangle2D;
import javafx.scene.robot.Robot;
import javafx.stage.Screen;

public class Mouse {

    private static Robot robot = new Robot();

    /**
     * Empty, but calling it runs the static initializer, creating the Robot at a chosen moment on
     * the calling thread.
     */
    public static void init() {
    }

    // JavaFX version
    public static Point getPos() {
        return new Point((int) robot.getMouseX(), (int) robot.getMouseY());
    }

    // AWT version
    public static Point getAwtPos() {
        if (MouseInfo.getPointerInfo() != null) {
            return new Point(MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
        }
        // When AWT reports no pointer info, (0, 0) is returned, which looks the same as a pointer
        // at the origin.
        return new Point();
    }

    public static Point convertJfxToAwt(int xIn, int yIn) {
        Point p = new Point(xIn, yIn);
        // get matching jfx screen
        Screen screen = null;
        for (Screen s : Screen.getScreens()) {
            Rectangle2D b = s.getBounds();
            // Bounds are half-open, so a point on a shared edge belongs to the screen that starts
            // there.
            if (p.x >= b.getMinX() && p.x < b.getMaxX() && p.y >= b.getMinY() && p.y < b.getMaxY()) {
                screen = s;
                break;
            }
        }
        if (screen == null) {
            System.out.println("Not found, Using Primary screen");
            screen = Screen.getPrimary();
        }

        // shift coords into the matching awt screen
        double fxOriginX = screen.getBounds().getMinX();
        double fxOriginY = screen.getBounds().getMinY();
        GraphicsDevice d = ScreenUtils.getMatchingAwtScreen(screen);
        if (d != null && d.getDefaultConfiguration() != null && d.getDefaultConfiguration().getBounds() != null) {
            // Keeps the offset within the screen: an FX screen starting at x 1920 with a point at
            // 2000 gives offset 80, which on an AWT device at x 3840 yields 3920.
            p.x = (int) (d.getDefaultConfiguration().getBounds().x + (p.x - fxOriginX));
            p.y = (int) (d.getDefaultConfiguration().getBounds().y + (p.y - fxOriginY));
            return p;
        }
        // Null when no AWT device matches or it reports no bounds, so callers must check before
        // use.
        return null;
    }

    public static String debug() {
        Point p = getPos();
        Point p2 = getAwtPos();
        return "Normal: " + p.x + "," + p.y + " - Alternative: " + p2.x + "," + p2.y;
    }
}
