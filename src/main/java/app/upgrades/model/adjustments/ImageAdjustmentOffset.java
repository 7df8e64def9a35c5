/*
 * Shifts the whole working image by a stored horizontal and vertical pixel offset. apply copies
 * img, clears img to transparent, then writes each copied pixel to its shifted position and drops
 * pixels that land outside. getLine offers the two offsets as pickers that store each change and
 * notify the listener.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageAdjustmentOffset extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_OFFSET";

    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";

    public ImageAdjustmentOffset(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;

        // set default values
        setData(KEY_X, 0);
        setData(KEY_Y, 0);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // Pixels are read from the copy while img is rewritten, so no pixel is read after it has
        // already been moved.
        Image startImage = ImageUtils.copyImage(img);

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        int offsetX = (int) getData(KEY_X);
        int offsetY = (int) getData(KEY_Y);

        // remove all
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Clearing first leaves the strip that the shift uncovers transparent instead of
                // keeping the old pixels.
                img.getPixelWriter().setColor(x, y, Color.rgb(0, 0, 0, (double) 0));
            }
        }

        // draw everything
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();

                int alteredX = x + offsetX;
                int alteredY = y + offsetY;

                // With w = 100 and offsetX = 10, source columns 90–99 would land at 100–109 and
                // are skipped, and target columns 0–9 stay transparent from the clearing pass.
                if (alteredX < 0 || alteredX > w - 1 || alteredY < 0 || alteredY > h - 1)
                    continue;

                img.getPixelWriter().setColor(alteredX, alteredY, Color.rgb((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), trans));
            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentOffset.prefix"), true);
        // Offsets range from -256 to 256; negative values move the image left or up.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_X), -256, 256, 1, (newValue) -> {
            setData(KEY_X, newValue);
            if (this.listener != null)
                this.listener.onChanged();
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_END, (int) getData(KEY_Y), -256, 256, 1, (newValue) -> {
            setData(KEY_Y, newValue);
            if (this.listener != null)
                this.listener.onChanged();
        });


        return container;
    }
}
