/*
 * Paints a fading halo of one color around the opaque parts of an image. For each pixel that is
 * not fully opaque, apply asks getClosestDistanceNonEmptyPixel for the squared distance to the
 * nearest nearly opaque pixel within the glow radius. It turns that distance into an opacity that
 * falls to zero at the radius, then either writes the glow color or blends it into a partly
 * transparent pixel. Opaque pixels and pixels with nothing in range are copied unchanged. getLine
 * edits color, size and softness in the model's data.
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
 * A 'glow' image adjustment. Used for creating a glow outside the center of the
 * input image.
 *
 */
public class ImageAdjustmentGlow extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_GLOW";
    private static final String KEY_COLOR = "kC";
    private static final String KEY_SIZE = "kD";
    private static final String KEY_SOFTNESS = "kS";

    /**
     * Constructor. Sets the default values for the adjustment.
     *
     * @param listener
     * @see OnImageAdjustmentListener
     */
    public ImageAdjustmentGlow(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;
        setData(KEY_COLOR, 1);
        setData(KEY_SIZE, 1);
        setData(KEY_SOFTNESS, 0);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // make a copy of the image
        Image startImage = ImageUtils.copyImage(img);

        int color = (int) getData(KEY_COLOR);
        Color tmpColor = new Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        // size of the glow
        int size = (int) getData(KEY_SIZE);
        // Size 1 gives radius 5 and squared radius 25; the picker range 1 to 50 means radii 5 to
        // 54.
        int sizeOfGlow = size + 4; // add 4 pixels to the glow size
        int sizeOfGlow2 = sizeOfGlow * sizeOfGlow;

        int softnessValue = (int) getData(KEY_SOFTNESS);
        // Softness 0 keeps full strength, 10 gives 0.8, and 50, the picker maximum, gives 0, so
        // the glow vanishes.
        double softnessMultiplyer = 1.0 - (softnessValue * 0.02);

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                // get pixel color
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();

                // If a pixel is already covered by an image, then just copy it, 
                // no need to check for glow on that spot.
                if (trans < 1.0) {

                    // get squared distance to the closest opaque pixel within the glow size
                    double distance = getClosestDistanceNonEmptyPixel(startImage, x, y, sizeOfGlow, w - 1, h - 1);
                    // A negative result means no nearly opaque pixel lies within the radius, so
                    // the source pixel is copied as it is.
                    if (distance < 0) {
                        img.getPixelWriter().setColor(x, y,
                                startImage.getPixelReader().getColor(x, y));
                    } else {

                        // get alpha of new color (the distance makes it fade out further away from the item)
                        double alpha = (1.0 - (Math.sqrt(distance) / Math.sqrt(sizeOfGlow2))) * softnessMultiplyer;

                        // transparent pixel, so just use the calculated alpha
                        if (trans < 0.0005) {
                            // Below this opacity the pixel counts as empty and simply takes the
                            // glow color; otherwise the glow is blended in by trans * alpha and
                            // written fully opaque. With radius 5 and the nearest opaque pixel 3
                            // away, alpha is (1 - 3 / 5) * 1.0 = 0.4, and because the distance
                            // never exceeds the radius, alpha stays within 0 to 1.
                            img.getPixelWriter().setColor(x, y,
                                    javafx.scene.paint.Color.rgb(
                                            (int) (value.getRed() * 255),
                                            (int) (value.getGreen() * 255),
                                            (int) (value.getBlue() * 255),
                                            alpha));
                        } else {
                            // blend original color with calculated color
                            javafx.scene.paint.Color c2 = ColorUtil.blend(c, value, trans * alpha);

                            // write the blended color as a fully opaque pixel (replacing the whole pixel)
                            img.getPixelWriter().setColor(x, y,
                                    javafx.scene.paint.Color.rgb(
                                            (int) (c2.getRed() * 255),
                                            (int) (c2.getGreen() * 255),
                                            (int) (c2.getBlue() * 255),
                                            1.0));
                        }

                    }
                } else {
                    // Fully opaque pixels are copied from the snapshot without any neighbourhood
                    // scan.
                    img.getPixelWriter().setColor(x, y,
                            startImage.getPixelReader().getColor(x, y));
                }

            }
        }
    }

    /**
     * Scans the square of side 2 * size + 1 around (x, y), clipped to columns 0..maxSize and rows
     * 0..maxSizeY. It returns the smallest squared distance, within size * size, to a pixel with
     * opacity above 0.9994, or -1000000 when there is none. Each call reads up to (2 * size + 1)
     * squared pixels, 11881 at radius 54.
     */
    private int getClosestDistanceNonEmptyPixel(Image image, int x, int y, int size, int maxSize, int maxSizeY) {
        // The sentinel also serves as the starting best: its absolute value exceeds any squared
        // distance the scan can find (at most 2 * 54 * 54 = 5832), so the first in-range hit
        // always replaces it.
        int distance = -1000000;
        int testDistance = size * size;
        int checkX;
        int checkY;
        javafx.scene.paint.Color c;
        int tmpDistance;
        for (int i = -size; i < (size + 1); i++) {
            for (int j = -size; j < (size + 1); j++) {

                //make sure the position does not fall out the area of the pixels
                checkX = x + i;
                if (checkX < 0 || checkX > maxSize) {
                    continue;
                }

                checkY = y + j;
                if (checkY < 0 || checkY > maxSizeY) {
                    continue;
                }

                c = image.getPixelReader().getColor(checkX, checkY);
                if (c.getOpacity() > 0.9994) {

                    tmpDistance = (Math.abs(y - checkY) * Math.abs(y - checkY)) + (Math.abs(x - checkX) * Math.abs(x - checkX));
                    // The second test keeps the search circular: a pixel at (5, 5) from the centre
                    // has squared distance 50, above the limit of 25 for size 5, and is ignored.
                    if (Math.abs(distance) > tmpDistance && testDistance >= tmpDistance) {
                        distance = tmpDistance;
                    }
                }
            }
        }

        return distance;
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(2);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentGlow.prefix_color"), true);

        // define colorpicker
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_COLOR),
                c -> {
                    setData(KEY_COLOR, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        //Size picker
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentGlow.prefix_size"), true);

        // Size 1 to 50; apply adds 4 to it for the radius.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE,
                (int) getData(KEY_SIZE), 1, 50, 1,
                c -> {
                    setData(KEY_SIZE, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        //Softness picker
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentDropShadow.prefix_softness"), true);

        // Softness 0 to 50 maps to strength multipliers from 1.0 down to 0 in apply.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_END,
                (int) getData(KEY_SOFTNESS), 0, 50, 1,
                c -> {
                    setData(KEY_SOFTNESS, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        return container;
    }

}
