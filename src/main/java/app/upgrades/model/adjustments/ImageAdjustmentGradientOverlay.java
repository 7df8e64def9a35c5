/*
 * Replaces every pixel's color with a two-color gradient while keeping the pixel's own opacity, so
 * the image's shape is filled with the gradient. apply reads both packed colors and a direction
 * code from the model's data. It derives a 0 to 1 position for each pixel from its row, its column
 * or both, and blends the two colors by that fraction. getLine offers a direction list and two
 * color pickers that store into the same data and notify the listener.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import java.awt.Color;
import java.util.ArrayList;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

/**
 * A 'gradient overlay' image adjustment. Used for creating an image, made of
 * two gradient steps.
 *
 */
public class ImageAdjustmentGradientOverlay extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_GRADIENT_OVERLAY";
    private static final String KEY_TYPE = "kT";
    private static final String KEY_COLOR = "kC";
    private static final String KEY_COLOR2 = "kC2";

    /**
     * Constructor. Sets the default values for the adjustment.
     *
     * @param listener
     * @see OnImageAdjustmentListener
     */
    public ImageAdjustmentGradientOverlay(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;
        setData(KEY_COLOR, 1);
        setData(KEY_COLOR2, 1);
        // Direction code 1 is vertical, 2 horizontal and 3 diagonal, as listed in getLine.
        setData(KEY_TYPE, 1);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // make a copy of the image
        Image startImage = ImageUtils.copyImage(img);

        // change color setting type to FX color
        int color = (int) getData(KEY_COLOR);
        // Both colors are read as packed ARGB because hasalpha is true; only their RGB reaches the
        // output.
        Color tmpColor = new Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        // change color setting type to FX color (color for second layer of gradient)
        int color2 = (int) getData(KEY_COLOR2);
        Color tmpColor2 = new Color(color2, true);
        javafx.scene.paint.Color value2 = ColorUtil.convertAwtColorToJavaFXColor(tmpColor2);

        // get type of overlay (horizontal, vertical, ..)
        int type = (int) getData(KEY_TYPE);

        // Loop bounds come from original, so img must be at least that large or pixel access goes
        // out of range.
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        javafx.scene.paint.Color result, c;
        double percentage;
        // The output keeps the snapshot pixel's opacity, so transparent areas stay transparent.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                // select progression of amount of blending depending on the overlay type and position
                percentage = 0.5;
                switch (type) {
                    // With h = 100 the top row gets 0 and the bottom row 0.99, so the fraction
                    // never reaches exactly 1; horizontal works the same way on columns.
                    case 1:
                        // vertical
                        percentage = (double) y / h;
                        break;
                    case 2:
                        // horizontal
                        percentage = (double) x / w;
                        break;
                    case 3:
                        // diagonal
                        double percentage1 = (double) x / w;
                        double percentage2 = (double) y / h;
                        // Diagonal averages the two fractions, so the top-left pixel gets 0 and,
                        // on a 100 by 100 image, the bottom-right gets 0.99.
                        percentage = 0.5 * (percentage1 + percentage2);
                }

                // blend original color with calculated color
                result = ColorUtil.blend(value, value2, percentage);

                //Get existing color
                c = startImage.getPixelReader().getColor(x, y);

                // write result to the canvas
                img.getPixelWriter().setColor(x, y,
                        javafx.scene.paint.Color.rgb(
                                (int) (result.getRed() * 255),
                                (int) (result.getGreen() * 255),
                                (int) (result.getBlue() * 255),
                                c.getOpacity()));
            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentGradientOverlay.gradient_overlay_prefix"), true);

        //Gradient map
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(1, Messages.getString("General.vertical")));
        options.add(new IntStringPair(2, Messages.getString("General.horizontal")));
        options.add(new IntStringPair(3, Messages.getString("General.diagonal")));

        container.addList(ImageAdjustmentLineCreator.SECTION_MIDDLE, IntStringPair.class,
                getTypePairById((int) getData(KEY_TYPE)), options,
                c -> {
                    // The chosen pair's key becomes the direction code, so option keys must be the
                    // codes apply switches on.
                    setData(KEY_TYPE, ((IntStringPair) c).getKey());
                    if (listener != null) {
                        listener.onChanged();
                    }
                });
        
        // define colorpickers (for both colors)
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_COLOR),
                c -> {
                    setData(KEY_COLOR, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_END, (int) getData(KEY_COLOR2),
                c -> {
                    setData(KEY_COLOR2, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        return container;
    }

    /**
     * Returns the pair shown as the list's starting selection; ids other than 2 or 3 show as
     * vertical, the constructor default.
     */
    private IntStringPair getTypePairById(int data) {
        switch (data) {
            case 2:
                return new IntStringPair(2, Messages.getString("General.horizontal"));
            case 3:
                return new IntStringPair(3, Messages.getString("General.diagonal"));
            default:
                return new IntStringPair(1, Messages.getString("General.vertical"));
        }
    }

}
