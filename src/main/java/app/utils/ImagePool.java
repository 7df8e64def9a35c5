/*
 * Caches JavaFX images from the bundled /resources folder or from disk in one lazily created
 * shared instance, keyed by file name plus size, color or variant suffixes so each variant is
 * built once. getColoredImage recolors every pixel to one hex color while keeping its alpha, and
 * getCategoryIcon maps numeric category ids onto those tinted icons. The getImageV2 variants cache
 * a source bitmap but return a fresh transparent snapshot fitted to the requested box on every
 * call.
 */
package app.utils;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

public class ImagePool {

    private static volatile ImagePool instance;

    /**
     * Keys are bare file names for plain images and composed names for variants, so plain, tinted
     * and resized copies of one file coexist.
     */
    private HashMap<String, Image> pool;

    private Image lowMemoryImage;

    private ImagePool() {
        this.pool = new HashMap<>();
        // A 1×1 image loaded without ratio preservation or smoothing, kept ready as a minimal
        // placeholder.
        this.lowMemoryImage = new Image("/resources/white_pixel.png", 1, 1, false, false);
    }

    public static ImagePool get() {
        // Created on first use; the second null check inside the lock stops two threads that both
        // saw null from each building an instance.
        if(instance == null) {
            synchronized(ImagePool.class) {
                if(instance == null) {
                    instance = new ImagePool();
                }
            }
        }
        return instance;
    }

    public Image getImage(String filename) {
        Image result = this.pool.get(filename);
        if(result == null) {
            // A path with a leading slash and no URL scheme is resolved by Image against the
            // classpath.
            result = new Image("/resources/" + filename);
            this.pool.put(filename, result);
        }
        return result;
    }

    public Image getColoredImage(String filename, String hex) {
        if(hex == null) {
            return getImage(filename);
        }
        // The hex value is part of the key, e.g. "cat_run.png" with hex "ff0000" becomes
        // "cat_run.png_ff0000.png", so each color gets its own cached copy.
        String name = filename + "_" + hex + ".png";
        Image result = this.pool.get(name);
        if(result == null) {
            result = new Image("/resources/" + filename);
            Color tmpColor = ColorUtil.converHexToAwtColor(hex);
            javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);
            int w = (int) result.getWidth();
            int h = (int) result.getHeight();

            WritableImage coloredResult = new WritableImage(w, h);
            for(int x = 0; x < w; x++) {
                for(int y = 0; y < h; y++) {
                    javafx.scene.paint.Color c = result.getPixelReader().getColor(x, y);
                    // Only the source opacity survives: every pixel takes the target RGB with its
                    // own alpha, so a shape on a transparent background becomes a solid silhouette
                    // in that color.
                    double trans = c.getOpacity();
                    coloredResult.getPixelWriter()
                                 .setColor(x, y, javafx.scene.paint.Color.rgb((int) (value.getRed() * 255D), (int) (value
                                     .getGreen() * 255D), (int) (value.getBlue() * 255D), trans));
                }
            }
            // The recolored image is stored under the derived key; the uncolored source is not
            // cached by this path.
            this.pool.put(name, coloredResult);
            return coloredResult;
        }
        return result;
    }

    public Image getImage(String filename, int w, int h) {
        String name = filename + "_" + w + "_" + h + ".png";
        Image result = this.pool.get(name);
        if(result == null) {
            // Loaded already scaled to fit within w×h with ratio kept and smoothing on; because
            // both sizes are in the key, 16- and 32-pixel requests are cached separately.
            result = new Image("/resources/" + filename, w, h, true, true);
            this.pool.put(name, result);
        }
        return result;
    }

    public Image getImage(File f, int w, int h, javafx.scene.paint.Color color) {
        String extFile = f.getAbsolutePath();
        // The key is the absolute path with ".png" replaced by a size and color suffix, e.g.
        // "/x/a.png" at 24×24 becomes "/x/a_24_24_<color>.png".
        String sizeAlterFilepath = extFile.replace(".png", "_" + w + "_" + h + "_" + color + ".png");
        Image result = this.pool.get(sizeAlterFilepath);
        if(result == null) {
            result = new Image(new File(extFile).toURI().toString(), w, h, true, true);
            result = ImageUtils.colorImage(result, color);
            this.pool.put(sizeAlterFilepath, result);
        }
        return result;
    }

    public Image getImageV2(String filename, int w, int h) {
        String name = filename + "_" + w + "_" + h + "v2.png";
        Image result = this.pool.get(name);
        if(result == null) {
            // The unscaled resource is cached; scaling happens on every call through the snapshot
            // below, so the returned image is never the cached object.
            result = new Image("/resources/" + filename);
            this.pool.put(name, result);
        }
        ImageView imageView = new ImageView(result);
        imageView.setStyle("-fx-background-color: transparent;");
        // Preserving the ratio fits the image inside w×h, so a 100×50 source fitted to 40×40
        // renders at 40×20.
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(w);
        imageView.setFitHeight(h);
        SnapshotParameters params = new SnapshotParameters();
        // The transparent fill keeps areas outside the icon see-through; snapshot must be called
        // on the JavaFX Application Thread.
        params.setFill(javafx.scene.paint.Color.TRANSPARENT);
        return imageView.snapshot(params, null);
    }

    public Image getImageV2(String filename, int w, int h, javafx.scene.paint.Color color) {
        String name = filename + "_" + w + "_" + h + "_" + color + "v2.png";
        Image result = this.pool.get(name);
        if(result == null) {
            result = new Image("/resources/" + filename);
            result = ImageUtils.colorImage(result, color);
            this.pool.put(name, result);
        }
        ImageView imageView = new ImageView(result);
        imageView.setStyle("-fx-background-color: transparent;");
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(w);
        imageView.setFitHeight(h);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(javafx.scene.paint.Color.TRANSPARENT);
        return imageView.snapshot(params, null);
    }

    public Image getImageV2(File f, int w, int h, javafx.scene.paint.Color color) {
        String extFile = f.getAbsolutePath();
        // Keyed by absolute path and color, so the first call's w and h decide the loaded bitmap
        // and later calls refit that bitmap to their own sizes.
        String colorKey = extFile + "_" + color;
        Image result = this.pool.get(colorKey);
        if(result == null) {
            result = new Image(new File(extFile).toURI().toString(), w, h, true, true);
            result = ImageUtils.colorImage(result, color);
            this.pool.put(colorKey, result);
        }
        ImageView imageView = new ImageView(result);
        imageView.setStyle("-fx-background-color: transparent;");
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(w);
        imageView.setFitHeight(h);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(javafx.scene.paint.Color.TRANSPARENT);
        return imageView.snapshot(params, null);
    }

    /**
     * Drops every cached variant, so later requests load and rebuild them again.
     */
    public void clear() {
        this.pool.forEach((k, v) -> v = null);
        this.pool.clear();
    }

    public Image getLowMemoryImage() {
        return lowMemoryImage;
    }

    public Image getCategoryIcon(int catId, String colorHex) {
        // Each known id yields its icon tinted with colorHex, or untinted when colorHex is null;
        // ids 3002 and 99901 share the mouse icon.
        switch(catId) {
            case 1:   // Running Apps
                return getColoredImage("cat_run.png", colorHex);
            case 2:   // Navigation
                return getColoredImage("cat_nav.png", colorHex);
            case 3001: // Input Devices
                return getColoredImage("cat_input.png", colorHex);
            case 3:
                return getColoredImage("cat_input_v2.png", colorHex);
            case 4:   // Media
                return getColoredImage("cat_media.png", colorHex);
            case 5:
                return getColoredImage("cat_utility.png", colorHex);
            case 6:   // OBS Studio
                return getColoredImage("cat_obs.png", colorHex);
            case 8:   // XSplit
                return getColoredImage("cat_xsplit.png", colorHex);
            case 7:   // SL OBS
                return getColoredImage("cat_slobs.png", colorHex);
            case 10:  // Social Network
                return getColoredImage("cat_twitter.png", colorHex);
            case 11:   // Streaming Platform
                return getColoredImage("cat_twitch.png", colorHex);
            case 12:  // Logic
                return getColoredImage("cat_logic.png", colorHex);
            case 13:  // Visuals
                return getColoredImage("cat_visuals.png", colorHex);
            case 14:  // Http Request
                return getColoredImage("cat_http.png", colorHex);
            case 15:  // Philips HUE
                return getColoredImage("cat_hue.png", colorHex);
            case 16:  // File
                return getColoredImage("cat_file.png", colorHex);
            case 17:  // States
                return getColoredImage("cat_states.png", colorHex);
            case 18:  // StreamElements
                return getColoredImage("cat_streamelements.png", colorHex);
            case 19:   // Photoshop
                return getColoredImage("cat_photoshop.png", colorHex);
            case 20:   // Lightroom
                return getColoredImage("cat_lightroom.png", colorHex);
            case 21:   // Timers
                return getColoredImage("cat_timers.png", colorHex);
            case 3002:
                return getColoredImage("action_cat_mouse_icon.png", colorHex);
            case 99901:
                return getColoredImage("action_cat_mouse_icon.png", colorHex);
            case 99902:
                return getColoredImage("action_cat_windows_icon.png", colorHex);
            case 99903:
                return getColoredImage("action_cat_clipboard_icon.png", colorHex);
            case 99904:
                return getColoredImage("action_cat_folder_icon.png", colorHex);
            case 99905:
                return getColoredImage("action_cat_powershell_icon.png", colorHex);
            case 99906:
                return getColoredImage("action_cat_timer_icon.png", colorHex);
            case 99907:
                return getColoredImage("action_cat_event_icon.png", colorHex);
            default:
                // Unknown ids fall back to a 24×24 logo from the sized cache, never tinted.
                return getImage("touchportal_logo.png", 24, 24);
        }
    }

}
