/*
 * Mixes one user-picked color into every pixel of an image by a user-set percentage, while keeping
 * each pixel's own opacity. The constructor seeds the color and the percentage in the model's
 * key-value data, and apply reads them back on every call. getLine builds the controls, whose
 * callbacks write new values into the same data and then notify the listener.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import java.awt.Color;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

/**
 * A 'color blend' image adjustment. Used for blending a color into an image with
 * a given percentage.
 *
 */
public class ImageAdjustmentColorBlend extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_COLOR_BLEND";
    private static final String KEY_COLOR = "kC";
    private static final String KEY_PERCENTAGE = "kP";

    /**
     * Constructor. Sets the default values for the adjustment.
     *
     * @param listener
     * @see OnImageAdjustmentListener
     */
    public ImageAdjustmentColorBlend(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;
        setData(KEY_COLOR, 1);
        setData(KEY_PERCENTAGE, 50);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // make a copy of the image
        Image startImage = ImageUtils.copyImage(img);

        // change color setting type to FX color
        int color = (int) getData(KEY_COLOR);
        // The stored int is read as packed ARGB because hasalpha is true.
        Color tmpColor = new Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        // get the percentage for blending
        int p = (int) getData(KEY_PERCENTAGE);
        // Picker value 50 becomes 0.5. That fraction goes to ColorUtil.blend, with the picked
        // color passed first and the pixel second.
        double percentage = p / 100.0;

        // Loop bounds come from original, while reads and writes hit the snapshot and img, so both
        // must be at least this size or pixel access goes out of range.
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                // get pixel color
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                // The source opacity is reused for the output, so only the blend's RGB matters; a
                // channel of 0.5 becomes 127 after scaling by 255 and truncating.
                double trans = c.getOpacity();

                // blend original color with calculated color
                javafx.scene.paint.Color blendedColor = ColorUtil.blend(value, c, percentage);

                // write result to the canvas
                img.getPixelWriter().setColor(x, y,
                        javafx.scene.paint.Color.rgb(
                                (int) (blendedColor.getRed() * 255),
                                (int) (blendedColor.getGreen() * 255),
                                (int) (blendedColor.getBlue() * 255),
                                trans));

            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentColorBlend.prefix"), true);

        // define colorpicker
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_COLOR),
                c -> {
                    // The value is stored before onChanged fires, so a listener that reapplies the
                    // adjustment reads the new color through getData; with a null listener the
                    // notification is skipped.
                    setData(KEY_COLOR, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_PERCENTAGE),
                1, 100, 1,
                c -> {
                    setData(KEY_PERCENTAGE, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_END, "%", true);

        return container;
    }

}
