/*
 * Bridges the AWT and JavaFX views of the connected monitors. It reports each AWT device's bounds
 * and scale, finds the scale of the monitor under a point, and matches a JavaFX Screen to an AWT
 * GraphicsDevice and back. Both matching methods run the same pipeline: a size filter, then a
 * scale filter, then the nearest top-left corner, with the primary screen of the target toolkit as
 * the fallback. Every method is static and stateless, so each call queries the graphics
 * environment afresh.
 */
package app.utils;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

public class ScreenUtils {

    /**
     * Prints all connected monitors with their scale, bounds, and physical resolution.
     * Useful for debugging multi-monitor, HiDPI scaling, or layout sizing issues.
     */
    public static void printMonitorInfo() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = ge.getScreenDevices();

        System.out.println("=== Monitor Information ===");

        for (int i = 0; i < screens.length; i++) {
            GraphicsDevice device = screens[i];
            GraphicsConfiguration config = device.getDefaultConfiguration();

            // Logical screen bounds (points, pre-scaling)
            Rectangle bounds = config.getBounds();

            // Transform info for HiDPI scaling
            AffineTransform transform = config.getDefaultTransform();

            System.out.println("Monitor " + i + ":");
            System.out.println("  Logical Bounds: " + bounds);
            System.out.println("  Scale: " +
                    transform.getScaleX() + "x, " +
                    transform.getScaleY() + "y");
            // Physical size is the logical size times the scale, truncated to int. For example,
            // 1280 x 720 at scale 1.5 prints 1920x1080, and 1366 * 1.25 = 1707.5 prints 1707.
            System.out.println("  Physical Size: " +
                    (int) (bounds.width * transform.getScaleX()) + "x" +
                    (int) (bounds.height * transform.getScaleY()));
        }
    }

    /**
     * Given a screen point, returns the scaling factor of the AWT monitor
     * that contains it. Defaults to the primary monitor
     * if no screen is found at the given coordinates.
     */
    public static double getScaleForPoint(int x, int y) {
        // Find the graphics device (monitor) containing the given point
        GraphicsDevice target = null;

        // Rectangle.contains is half-open, so a right edge belongs to the next monitor. With one
        // monitor 1920 wide at x 0 and another starting at x 1920, the point (1920, 10) selects
        // the second. The first device that contains the point wins.
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle b = d.getDefaultConfiguration().getBounds();
            if (b.contains(x, y)) {
                target = d;
                break;
            }
        }

        // Fall back to the primary monitor if the point is off-screen
        if (target == null) {
            // A point outside every monitor takes the primary device's scale rather than failing.
            target = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }

        // Retrieve the scale (DPI) of the selected monitor
        AffineTransform tx = target.getDefaultConfiguration().getDefaultTransform();
        // Only the horizontal scale is returned.
        return tx.getScaleX();
    }

    /**
     * Attempts to find the AWT {@link GraphicsDevice} that best corresponds
     * to the given JavaFX {@link Screen}.
     *
     * Matching is done in three passes:
     * <ol>
     *   <li>Filter candidates by logical bounds (within ~4 pixels).</li>
     *   <li>Filter by scale factors (within ~0.1 of {@link Screen#getOutputScaleX()}
     *       and {@link Screen#getOutputScaleY()}).</li>
     *   <li>Among the final candidates, select the one whose top-left corner is
     *       closest to the JavaFX screen’s minX/minY position.</li>
     * </ol>
     *
     * If no candidates remain after the bounds stage, all screens are used for the
     * scale stage. If still no match is found, the result defaults to the primary AWT screen.
     *
     * @param jfxScreen the JavaFX screen being used for a stage
     * @return the best matching AWT {@link GraphicsDevice}, or the primary device if none found
     */
    public static GraphicsDevice getMatchingAwtScreen(Screen jfxScreen) {
        Rectangle2D fxBounds = jfxScreen.getBounds();
        double fxScaleX = jfxScreen.getOutputScaleX();
        double fxScaleY = jfxScreen.getOutputScaleY();

        List<GraphicsDevice> candidates = new ArrayList<>();

        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle b = d.getDefaultConfiguration().getBounds();
            System.out.println("Possible Candidate: " + b.toString() + " ");
            // Only width and height are compared, with a strict tolerance. A device 1922 wide
            // matches a 1920-wide screen (difference 2), but one 1924 wide (difference 4) does
            // not. Two identically sized monitors both pass, and the distance stage separates
            // them.
            if (Math.abs(b.getWidth() - fxBounds.getWidth()) < 4.0 &&
                    Math.abs(b.getHeight() - fxBounds.getHeight()) < 4.0) {
                candidates.add(d);
                System.out.println("Found Candidate: " + b.toString() + " ");
            }
        }

        // Scale filter
        List<GraphicsDevice> scaled = new ArrayList<>();
        // Every device is scanned only when the size stage found nothing. If it found devices but
        // none passes the scale test, scaled stays empty and the primary device is returned below.
        for (GraphicsDevice d : candidates.isEmpty() ? Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) : candidates) {
            AffineTransform t = d.getDefaultConfiguration().getDefaultTransform();
            System.out.println("Possible Scaled Candidate: " + t.getScaleY() + " -> " + fxScaleY);

            // Both axes must be within 0.1: a device at 1.25 matches a screen at 1.3 (difference
            // 0.05) but not one at 1.5 (difference 0.25).
            if (Math.abs(t.getScaleX() - fxScaleX) < 0.1 &&
                    Math.abs(t.getScaleY() - fxScaleY) < 0.1) {
                scaled.add(d);
            }
        }

        // Pick the best: closest (dx,dy) top-left match
        GraphicsDevice best = null;
        double fxX0 = fxBounds.getMinX();
        double fxY0 = fxBounds.getMinY();
        // Starting at Double.MAX_VALUE lets the first scaled device always become best.
        double minDist = Double.MAX_VALUE;

        for (GraphicsDevice d : scaled) {
            Rectangle bounds = d.getDefaultConfiguration().getBounds();
            double dx = bounds.x - fxX0;
            double dy = bounds.y - fxY0;
            double dist = Math.sqrt(dx * dx + dy * dy);

            // The strict less-than keeps the earlier device on a tie. Against a screen at
            // (1920,0), devices at (1920,0) and (0,0) score 0 and 1920, so the first wins.
            if (dist < minDist) {
                minDist = dist;
                best = d;
            }

            System.out.println("Distance: " + dist + " ");
        }

        // Safety net: fallback to primary if nothing matched
        if (best == null) {
            best = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }

        return best;
    }

    /**
     * Attempts to find the JavaFX {@link Screen} that best corresponds
     * to the given AWT {@link GraphicsDevice}.
     *
     * Matching is done in three passes:
     * <ol>
     *   <li>Filter candidates by logical bounds (within ~4 pixels).</li>
     *   <li>Filter by scale factors (within ~0.1 of {@link GraphicsDevice}
     *       default transform Scale X and Scale Y).</li>
     *   <li>Among the final candidates, select the one whose top-left corner is
     *       closest to the AWT screen’s x/y position.</li>
     * </ol>
     *
     * If no candidates remain after the bounds stage, all screens are used for the
     * scale stage. If still no match is found, the result defaults to the primary JavaFX screen.
     *
     * @param awtScreen the AWT screen being matched
     * @return the best matching JavaFX {@link Screen}, or {@link Screen#getPrimary()} if none found
     */
    public static Screen getMatchingJfxScreen(GraphicsDevice awtScreen) {
        // This mirrors getMatchingAwtScreen with the roles swapped: the AWT device's bounds and
        // default transform are the reference, and the JavaFX screens are the candidates.
        Rectangle awtBounds = awtScreen.getDefaultConfiguration().getBounds();
        AffineTransform awtTransform = awtScreen.getDefaultConfiguration().getDefaultTransform();
        double awtScaleX = awtTransform.getScaleX();
        double awtScaleY = awtTransform.getScaleY();

        List<Screen> candidates = new ArrayList<>();

        // Bounds filter
        for (Screen s : Screen.getScreens()) {
            Rectangle2D b = s.getBounds();
            if (Math.abs(b.getWidth() - awtBounds.getWidth()) < 4.0 &&
                    Math.abs(b.getHeight() - awtBounds.getHeight()) < 4.0) {
                candidates.add(s);
            }
        }

        // Scale filter
        List<Screen> scaled = new ArrayList<>();
        // As in the other direction, a non-empty size list that fails the scale test leads to the
        // primary fallback, not to a scan of every screen.
        for (Screen s : candidates.isEmpty() ? Screen.getScreens() : candidates) {
            if (Math.abs(s.getOutputScaleX() - awtScaleX) < 0.1 &&
                    Math.abs(s.getOutputScaleY() - awtScaleY) < 0.1) {
                scaled.add(s);
            }
        }

        // Pick the best: closest (dx,dy) top-left match
        Screen best = null;
        double awtX0 = awtBounds.getX();
        double awtY0 = awtBounds.getY();
        double minDist = Double.MAX_VALUE;

        // Distance is measured between top-left corners only: a screen at (0,0) against a device
        // at (3,4) scores 5.
        for (Screen s : scaled) {
            Rectangle2D b = s.getBounds();
            double dx = b.getMinX() - awtX0;
            double dy = b.getMinY() - awtY0;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist < minDist) {
                minDist = dist;
                best = s;
            }
        }

        // Safety net: fallback to primary if nothing matched
        if (best == null) {
            // The result is never null.
            best = Screen.getPrimary();
        }

        return best;
    }

}
