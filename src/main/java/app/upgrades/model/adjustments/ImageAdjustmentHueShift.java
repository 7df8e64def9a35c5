/*
 * Rotates the hue of every pixel of the working image by a stored number of degrees and keeps each
 * pixel's opacity. apply fills the shared 3×3 matrix from the stored degree value. It then
 * multiplies each pixel's 0–255 RGB vector by that matrix through getHueRotatedColor, reading from
 * a copy so writes into img never feed back into later reads. getLine exposes the degree value as
 * a picker that stores each change and reports it to the listener.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ImageUtils;
import app.utils.Tools;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageAdjustmentHueShift extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_HUE_SHIFT";

    private static final String KEY_DEGREES = "kD";
    /**
     * Filled by setHueRotation and read by getHueRotatedColor, so it must be set before any pixel
     * is converted; every apply overwrites it.
     */
    private double[][] matrix = new double[3][3];

    public ImageAdjustmentHueShift(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;

        // set default values
        setData(KEY_DEGREES, 0);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        Image startImage = ImageUtils.copyImage(img);

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        int deg = (int) getData(KEY_DEGREES);

        // Recomputed on every apply because the picker can change the degree value between calls.
        setHueRotation(deg);


        // draw everything
        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++)
            {
                Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();

                // Channels are scaled from 0.0–1.0 to 0–255 and truncated, so 0.5 becomes 127.
                double[] color = getHueRotatedColor((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255));

                img.getPixelWriter().setColor(x, y, Color.rgb((int) color[0], (int) color[1], (int) color[2], trans));
            }
        }
    }

    // rotation matrix around the grey axis of the RGB cube
    private void setHueRotation(int degrees) {
        // At 0 degrees cos is 1 and sin is 0, which gives the identity matrix. At 120 degrees the
        // diagonal becomes 0 and the other terms become 0 or 1, so the matrix only permutes
        // channels: red (255,0,0) turns into green (0,255,0).
        double cosA = Math.cos(Math.toRadians(degrees));
        double sinA = Math.sin(Math.toRadians(degrees));

        matrix[0][0] = cosA + ((1.0 - cosA) / 3.0);
        matrix[0][1] = ((1.0 / 3.0) * (1.0 - cosA)) - (Math.sqrt(1.0 / 3.0) * sinA);
        matrix[0][2] = ((1.0 / 3.0) * (1.0 - cosA)) + (Math.sqrt(1.0 / 3.0) * sinA);
        matrix[1][0] = ((1.0 / 3.0) * (1.0 - cosA)) + (Math.sqrt(1.0 / 3.0) * sinA);
        matrix[1][1] = cosA + ((1.0 / 3.0) * (1.0 - cosA));
        matrix[1][2] = ((1.0 / 3.0) * (1.0 - cosA)) - (Math.sqrt(1.0 / 3.0) * sinA);
        matrix[2][0] = ((1.0 / 3.0) * (1.0 - cosA)) - (Math.sqrt(1.0 / 3.0) * sinA);
        matrix[2][1] = ((1.0 / 3.0) * (1.0 - cosA)) + (Math.sqrt(1.0 / 3.0) * sinA);
        matrix[2][2] = cosA + ((1.0 / 3.0) * (1.0 - cosA));
    }

    /**
     * Multiplies the pixel by the matrix row by row and clamps each channel. Intermediate angles
     * can leave the range: at 60 degrees pure red gives about 170, 170 and -85, and the blue value
     * is clamped to 0. The clamp keeps every result within the range Color.rgb accepts.
     */
    private double[] getHueRotatedColor(int r, int g, int b) {
        double[] color = new double[3];

        color[0] = (r * matrix[0][0]) + (g * matrix[0][1]) + (b * matrix[0][2]);
        color[0] = Tools.minmax(0.0, color[0], 255.0);

        color[1] = (r * matrix[1][0]) + (g * matrix[1][1]) + (b * matrix[1][2]);
        color[1] = Tools.minmax(0.0, color[1], 255.0);

        color[2] = (r * matrix[2][0]) + (g * matrix[2][1]) + (b * matrix[2][2]);
        color[2] = Tools.minmax(0.0, color[2], 255.0);

        return color;
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentHueShift.prefix"), true);
        // Degrees run from 0 to 360 in steps of 1. The listener is checked for null because models
        // built by fromJson start without one.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_DEGREES), 0, 360, 1, (newValue) -> {
            setData(KEY_DEGREES, newValue);
            if (this.listener != null)
                this.listener.onChanged();
        });
        container.addLabel(ImageAdjustmentLineCreator.SECTION_END, Messages.getString("ImageAdjustmentHueShift.postfix_degrees"), true);


        return container;
    }
}
