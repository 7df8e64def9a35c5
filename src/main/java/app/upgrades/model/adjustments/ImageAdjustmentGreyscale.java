/*
 * Turns every pixel into its grey equivalent using JavaFX's Color.grayscale, which keeps each
 * pixel's opacity. There are no settings: the constructor only sets the listener and type, apply
 * works from a snapshot of img, and getLine shows just a description label.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ImageUtils;

import java.util.ArrayList;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A 'greyscale' image adjustment. Just converts the image to a greyscale
 * version (without changing the size etc).
 *
 */
public class ImageAdjustmentGreyscale extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_GREYSCALE";

    /**
     * Constructor. Sets the default values for the adjustment.
     *
     * @param listener
     * @see OnImageAdjustmentListener
     */
    public ImageAdjustmentGreyscale(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // make a copy of the image
        Image startImage = ImageUtils.copyImage(img);

        // Loop bounds come from original, so img must be at least that large or pixel access goes
        // out of range.
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                // get pixel color
                Color c = startImage.getPixelReader().getColor(x, y);

                img.getPixelWriter().setColor(x, y, c.grayscale());

            }
        }
    }

    @Override
    public VBox getLine() {

        ArrayList<IntStringPair> timeOptions = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            timeOptions.add(new IntStringPair(i, "" + i));
        }

        // With no stored values there is nothing to edit, so the line holds only a description
        // label.
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);
        container.addLabel(ImageAdjustmentLineCreator.SECTION_FULL_ROUNDED, Messages.getString("ImageAdjustmentGreyscale.action_description"), true);

        return container;
    }

}
