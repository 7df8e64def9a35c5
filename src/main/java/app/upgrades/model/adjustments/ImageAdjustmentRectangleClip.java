/*
 * Makes a rectangle of the image fully transparent while leaving every other pixel's colour and
 * opacity as they were. The constructor sets a default rectangle, apply reads the offset and size
 * back from the stored data and rewrites the image pixel by pixel, and getLine builds pickers that
 * change that data and notify the listener.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/*
  Class for image adjustment to make the selected param rectangle transparent.
 */
public class ImageAdjustmentRectangleClip extends ImageAdjustmentModel {

    /**
     * Assigned to type in the constructor to tag this adjustment kind.
     */
    public static final String TYPE = "IMAGE_ADJUSTMENT_CLIP_RECTANGLE";

    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_W = "kW";
    private static final String KEY_H = "kH";

    public ImageAdjustmentRectangleClip(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;

        // With offset 59 and size 10 the cleared block covers x and y 60 through 69, a 10 by 10
        // square.
        setData(KEY_X, 59);
        setData(KEY_Y, 59);
        setData(KEY_W, 10);
        setData(KEY_H, 10);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // Pixels are read from this snapshot, taken before any write to img.
        final Image startImage = ImageUtils.copyImage(img);
        final int w = (int)original.getWidth();
        final int h = (int)original.getHeight();

        final int offsetX = (int)getData(KEY_X);
        final int offsetY = (int)getData(KEY_Y);
        final int sizeW = (int)getData(KEY_W);
        final int sizeH = (int)getData(KEY_H);


        // The loop runs over the original's size, so img must be at least that large or reading
        // and writing will go out of bounds.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();

                // The start edge is exclusive and the end edge inclusive: offset 0 with size 3
                // clears 1 to 3, never column 0, and a size of 0 clears nothing.
                if ((x > offsetX && x <= offsetX + sizeW) && (y > offsetY && y <= offsetY + sizeH)) {
                    trans = 0.0;
                }

                // Color.rgb takes 0 to 255 ints, so channels are scaled by 255 and truncated;
                // inside the rectangle the RGB survives with opacity 0.
                img.getPixelWriter().setColor(x, y, Color.rgb((int)(c.getRed()*255), (int)(c.getGreen()*255), (int)(c.getBlue()*255), trans));
            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentRectangleClip.prefix_offset"), true);
        // Each picker allows 0 to 256 in steps of 1; a change stores the value under its key and
        // notifies the listener when one was given.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)getData(KEY_X), 0, 256, 1, newValue -> {
            setData(KEY_X, newValue);
            if (listener != null) listener.onChanged();
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)getData(KEY_Y), 0, 256, 1, newValue -> {
            setData(KEY_Y, newValue);
            if (listener != null) listener.onChanged();
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentRectangleClip.prefix_size"), true);
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)getData(KEY_W), 0, 256, 1, newValue -> {
            setData(KEY_W, newValue);
            if (listener != null) listener.onChanged();
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_END, (int)getData(KEY_H), 0, 256, 1, newValue -> {
            setData(KEY_H, newValue);
            if (listener != null) listener.onChanged();
        });

        return  container;
    }
}
