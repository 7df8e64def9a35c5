/*
 * Loads four bundled TrueType fonts from the classpath at fixed sizes into static fields; setup
 * must run once a Stage exists, before anything relies on these fonts.
 */
package app.utils;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * The Class FontUtils.
 */
public class FontUtils {

    private static Font fontTest;
    private static Font fontPropertiesHeader;
    private static Font fontPropertiesPaneHeader;
    private static Font fontDefault;

    /**
     * Setup.
     *
     * @param stage the stage
     */
    public static void setup(Stage stage) {
        // TEST TO LOAD ALL FONTS
        InputStream inputStream = stage.getClass().getResourceAsStream("/resources/font_DancingScript.ttf");
        fontTest = loadAndClose(inputStream, 12);
        inputStream = stage.getClass().getResourceAsStream("/resources/font_Oswald-Regular.ttf");
        fontPropertiesHeader = loadAndClose(inputStream, 16);
        // A fresh stream is opened for the second Oswald size because loadFont reads the previous
        // one to its end; loadFont returns null when a resource is missing.
        inputStream = stage.getClass().getResourceAsStream("/resources/font_Oswald-Regular.ttf");
        fontPropertiesPaneHeader = loadAndClose(inputStream, 20);
        inputStream = stage.getClass().getResourceAsStream("/resources/font_Roboto-Regular.ttf");
        fontDefault = loadAndClose(inputStream, 12);
    }

    private static Font loadAndClose(InputStream in, double size) {
        Font font = Font.loadFont(in, size);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // the font has already been read
            }
        }
        return font;
    }
}
