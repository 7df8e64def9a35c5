/*
 * Paints a rectangle of the image with one fully opaque colour and leaves every other pixel's
 * colour and opacity as they were. The colour is kept as a packed int next to the offset and size;
 * apply decodes it through java.awt.Color, converts it to a JavaFX colour, then rewrites every
 * pixel of the image. getLine offers a colour picker and four integer pickers, each storing its
 * value and notifying the listener.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import java.awt.Color;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

/*
Class for image adjustment to fill with color on selected param rectangle.
 */
public class ImageAdjustmentRectangleColor extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_COLOR_RECTANGLE";

    /**
     * Stored as a packed int, not as a colour object, so it fits the same data map as the integer
     * keys.
     */
    private static final String KEY_COLOR = "kC";
    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_W = "kW";
    private static final String KEY_H = "kH";

    public ImageAdjustmentRectangleColor(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;

        setData(KEY_X, 59);
        setData(KEY_Y, 59);
        setData(KEY_W, 10);
        setData(KEY_H, 10);
        // Decoded as ARGB, the default 1 is alpha 0, red 0, green 0 and blue 1.
        setData(KEY_COLOR, 1);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        final Image startImage = ImageUtils.copyImage(img);
        final int w = (int)original.getWidth();
        final int h = (int)original.getHeight();
        final int color = (int)getData(KEY_COLOR);

        // With hasAlpha true, bits 24 to 31 become the alpha and the low three bytes red, green
        // and blue.
        final Color tmpColor = new Color(color, true);
        final javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        final int offsetX = (int)getData(KEY_X);
        final int offsetY = (int)getData(KEY_Y);
        final int sizeW = (int)getData(KEY_W);
        final int sizeH = (int)getData(KEY_H);


        // Reads come from the copy taken above, and the loop spans the original's size, so img
        // must be at least that large.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();

                // Same edges as the clip adjustment: offset 59 and size 10 fill columns and rows
                // 60 through 69, and size 0 fills nothing.
                if ((x > offsetX && x <= offsetX + sizeW) &&
                    (y > offsetY && y <= offsetY + sizeH)) {

                    // Opacity is forced to 1, so the stored colour's alpha byte never shows in the
                    // fill.
                    img.getPixelWriter().setColor(x, y,
                            javafx.scene.paint.Color.rgb((int)(value.getRed()*255), (int)(value.getGreen()*255), (int)(value.getBlue()*255), 1.f));
                } else {
                    // Outside the rectangle the pixel is written back with its own RGB, scaled to
                    // 0 to 255 and truncated, and its own opacity.
                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int)(c.getRed()*255), (int)(c.getGreen()*255), (int)(c.getBlue()*255), trans));
                }
            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentRectangleColor.prefix_color"), true);
        // The picked colour is stored as an int under the colour key and decoded again on the next
        // apply.
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)getData(KEY_COLOR), newValue -> {
            setData(KEY_COLOR, newValue);
            if (listener != null) listener.onChanged();
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentRectangleColor.prefix_offset"), true);
        // Offset and size pickers allow 0 to 256 in steps of 1; each change updates its key and
        // notifies the listener when one was given.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)getData(KEY_X), 0, 256, 1, newValue -> {
            setData(KEY_X, newValue);
            if (listener != null) listener.onChanged();
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)getData(KEY_Y), 0, 256, 1, newValue -> {
            setData(KEY_Y, newValue);
            if (listener != null) listener.onChanged();
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentRectangleColor.prefix_size"), true);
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
