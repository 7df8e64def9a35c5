/*
 * Builds a colored, softened shadow from the image's opacity, offsets it diagonally, and
 * composites the original image over it. apply runs three passes over full-size buffers. Pass one
 * paints each source pixel's opacity in the shadow color at an offset position. Pass two smooths
 * that layer with ColorUtil.getConvolutionThirteenMatrix and scales its opacity by the softness.
 * The last pass blends the untouched snapshot with the softened layer into img. getLine edits
 * color, orientation, distance and softness in the model's data and notifies the listener after
 * each change.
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
 * A 'dropshadow' image adjustment. Used for creating a shadowed copy of the
 * input image.
 *
 */
public class ImageAdjustmentDropShadow extends ImageAdjustmentModel {

    /**
     * Orientation codes stored under KEY_ORIENTATION. apply maps each to an offset sign pair and
     * getOrientationPair maps each to a label, so a new code needs both.
     */
    public static final int SHADOW_ORIENTATION_TOPLEFT = 1;
    public static final int SHADOW_ORIENTATION_TOPRIGHT = 2;
    public static final int SHADOW_ORIENTATION_BOTTOMRIGHT = 3;
    public static final int SHADOW_ORIENTATION_BOTTOMLEFT = 4;

    public static final String TYPE = "IMAGE_ADJUSTMENT_DROP_SHADOW";
    private static final String KEY_COLOR = "kC";
    private static final String KEY_DISTANCE = "kD";
    private static final String KEY_SOFTNESS = "kS";
    private static final String KEY_ORIENTATION = "kO";

    /**
     * Constructor. Sets the default values for the adjustment.
     *
     * @param listener
     * @see OnImageAdjustmentListener
     */
    public ImageAdjustmentDropShadow(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;
        setData(KEY_COLOR, 1);
        setData(KEY_DISTANCE, 1);
        setData(KEY_SOFTNESS, 1);
        // Bottom-right is the starting orientation and also what getOrientationPair shows for
        // unknown codes.
        setData(KEY_ORIENTATION, SHADOW_ORIENTATION_BOTTOMRIGHT); //standard
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // make a copy of the image
        Image startImage = ImageUtils.copyImage(img);

        int distance = (int) getData(KEY_DISTANCE);
        int softness = (int) getData(KEY_SOFTNESS);

        int color = (int) getData(KEY_COLOR);
        // Packed ARGB because hasalpha is true; only the shadow color's RGB is used, and the
        // shadow's opacity comes from the source pixels.
        Color tmpColor = new Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        int orientation = (int) getData(KEY_ORIENTATION);

        // get the correct offset, calculated based on the orientation of the shadow
        int offsetX = 0;
        int offsetY = 0;

        // A code outside 1 to 4 matches no case and leaves both offsets at 0. Distance 3 with
        // bottom-right gives offsets (3, 3); top-left gives (-3, -3).
        switch (orientation) {
            case SHADOW_ORIENTATION_TOPLEFT:
                offsetX = -distance;
                offsetY = -distance;
                break;
            case SHADOW_ORIENTATION_TOPRIGHT:
                offsetX = distance;
                offsetY = -distance;
                break;
            case SHADOW_ORIENTATION_BOTTOMRIGHT:
                offsetX = distance;
                offsetY = distance;
                break;
            case SHADOW_ORIENTATION_BOTTOMLEFT:
                offsetX = -distance;
                offsetY = distance;
                break;
        }

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        // pass 1: make a shadow
        WritableImage out = new WritableImage(w, h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                //make sure the position does not fall out the area of the pixels
                if (x + offsetX < 0 || x + offsetX > w - 1 || y + offsetY < 0 || y + offsetY > h - 1) {
                    continue;
                }

                // get pixel color
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();

                // The shadow keeps the source pixel's opacity, so opaque parts cast a full shadow
                // and transparent parts cast none.
                out.getPixelWriter().setColor(x + offsetX, y + offsetY,
                        javafx.scene.paint.Color.rgb(
                                (int) (value.getRed() * 255),
                                (int) (value.getGreen() * 255),
                                (int) (value.getBlue() * 255),
                                trans));

            }
        }

        // pass 2: soften the shadow (some blurring)
        WritableImage outPass2 = new WritableImage(w, h);
        // Softness 1 gives 1.0 and softness 25, the picker maximum, gives 1 - 24 * 0.04 = 0.04, so
        // within the picker range the factor stays positive and the scaled opacity stays within 0
        // to 1.
        double alpha = 1.0 - ((softness - 1) * 0.04); //alpha decreases as the softness increases

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                //make sure the position does not fall out the area of the pixels
                if (x + offsetX < 0 || x + offsetX > w - 1 || y + offsetY < 0 || y + offsetY > h - 1) {
                    continue;
                }

                // get pixel color
                javafx.scene.paint.Color tmpC = ColorUtil.getConvolutionThirteenMatrix(out, x + offsetX, y + offsetY, w - 1);

                // write result to the canvas
                outPass2.getPixelWriter().setColor(x + offsetX, y + offsetY,
                        javafx.scene.paint.Color.rgb(
                                (int) (tmpC.getRed() * 255),
                                (int) (tmpC.getGreen() * 255),
                                (int) (tmpC.getBlue() * 255),
                                tmpC.getOpacity() * alpha));

            }
        }

        // combine original image with drop shadow image
        for (int x = 0; x < w; x++) {
            // c is the snapshot pixel and c2 the softened shadow; they are blended with c's
            // opacity as the fraction. The summed opacity is capped at 1 because Color.rgb rejects
            // values above 1.0, where 0.6 + 0.7 would otherwise give 1.3.
            for (int y = 0; y < h; y++) {

                // get pixel color
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                // Both reads come from buffers this loop never writes, so writing to img cannot
                // feed back into later pixels.
                javafx.scene.paint.Color c2 = outPass2.getPixelReader().getColor(x, y);

                // blend original color with calculated color
                javafx.scene.paint.Color blendedColor = ColorUtil.blend(c, c2, c.getOpacity());

                // write result to the canvas
                img.getPixelWriter().setColor(x, y,
                        javafx.scene.paint.Color.rgb(
                                (int) (blendedColor.getRed() * 255),
                                (int) (blendedColor.getGreen() * 255),
                                (int) (blendedColor.getBlue() * 255),
                                Math.min(c.getOpacity() + c2.getOpacity(), 1))); //opacity above 1.0 is not possible

            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(2);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentDropShadow.prefix_color"), true);

        // define colorpicker
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_COLOR),
                c -> {
                    setData(KEY_COLOR, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        //orientation combobox
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentDropShadow.prefix_location"), true);

        // Options list bottom-right first; each pair's key is the orientation code the list
        // callback stores.
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(SHADOW_ORIENTATION_BOTTOMRIGHT, Messages.getString("General.bottom_right")));
        options.add(new IntStringPair(SHADOW_ORIENTATION_BOTTOMLEFT, Messages.getString("General.bottom_left")));
        options.add(new IntStringPair(SHADOW_ORIENTATION_TOPLEFT, Messages.getString("General.top_left")));
        options.add(new IntStringPair(SHADOW_ORIENTATION_TOPRIGHT, Messages.getString("General.top_right")));

        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class,
                getOrientationPair((int) getData(KEY_ORIENTATION)), options,
                c -> {
                    // The selected pair's key becomes the orientation, so option keys must match
                    // the SHADOW_ORIENTATION codes apply switches on.
                    setData(KEY_ORIENTATION, ((IntStringPair) c).getKey());
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        container.useNextRowFromNow();

        //Distance picker
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentDropShadow.prefix_distance"), true);

        // Distance is limited to 1 to 20 pixels, which bounds the offset apply computes.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE,
                (int) getData(KEY_DISTANCE), 1, 20, 1,
                c -> {
                    setData(KEY_DISTANCE, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        //Softness picker
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentDropShadow.prefix_softness"), true);

        // Softness is limited to 1 to 25, the range over which apply's opacity factor stays above
        // zero.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_END,
                (int) getData(KEY_SOFTNESS), 1, 25, 1,
                c -> {
                    setData(KEY_SOFTNESS, c);
                    if (listener != null) {
                        listener.onChanged();
                    }
                });

        return container;
    }

    /**
     * Builds the pair shown as the list's starting selection from the stored orientation code;
     * codes outside 1 to 4 show as bottom-right, the constructor default.
     */
    private IntStringPair getOrientationPair(int data) {
        switch (data) {
            case SHADOW_ORIENTATION_TOPLEFT:
                return new IntStringPair(0, Messages.getString("General.top_left"));
            case SHADOW_ORIENTATION_TOPRIGHT:
                return new IntStringPair(0, Messages.getString("General.top_right"));
            case SHADOW_ORIENTATION_BOTTOMRIGHT:
                return new IntStringPair(0, Messages.getString("General.bottom_right"));
            case SHADOW_ORIENTATION_BOTTOMLEFT:
                return new IntStringPair(0, Messages.getString("General.bottom_left"));
            default:
                return new IntStringPair(0, Messages.getString("General.bottom_right")); //default
        }
    }

}
