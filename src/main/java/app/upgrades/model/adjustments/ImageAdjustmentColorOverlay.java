/*
 * Replaces the RGB of every pixel with one user-picked color while keeping each pixel's own
 * opacity, so the image's shape survives as a flat silhouette in that color. The constructor seeds
 * the color and apply reads it from the model's data. getLine offers a color picker whose callback
 * stores the choice and notifies the listener.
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
 * A 'color overlay' image adjustment. Puts a color layer over an image.
 *
 */
public class ImageAdjustmentColorOverlay extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_COLOR_OVERLAY";
    private static final String KEY_COLOR = "kC";

    /**
     * Constructor. Sets the default values for the adjustment.
     *
     * @param listener
     * @see OnImageAdjustmentListener
     */
    public ImageAdjustmentColorOverlay(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;
        setData(KEY_COLOR, 1);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // make a copy of the image
        Image startImage = ImageUtils.copyImage(img);

        // change color setting type to FX color
        int color = (int) getData(KEY_COLOR);
        // Read as packed ARGB since hasalpha is true; only the RGB of the converted color reaches
        // the output, so the picked alpha has no effect.
        Color tmpColor = new Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        // Loop bounds come from original, so img must be at least that large or pixel access goes
        // out of range.
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                // get pixel color
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                // Only the source opacity is kept; a half-transparent pixel stays half-transparent
                // but takes the overlay RGB.
                double trans = c.getOpacity();

                // write result to the canvas
                img.getPixelWriter().setColor(x, y,
                        javafx.scene.paint.Color.rgb(
                                (int) (value.getRed() * 255),
                                (int) (value.getGreen() * 255),
                                (int) (value.getBlue() * 255),
                                trans));

            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentColorOverlay.color_overlay_prefix"), true);

        // define colorpicker
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_END, (int) getData(KEY_COLOR),
                c -> {
                    // Stored before the listener is notified, so a recomputation triggered by
                    // onChanged sees the new color.
                    setData(KEY_COLOR, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        return container;
    }

}
