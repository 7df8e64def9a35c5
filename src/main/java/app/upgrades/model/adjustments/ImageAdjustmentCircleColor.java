/*
 * Paints a filled circle of one colour over an image, or fills everything outside a circle with
 * that colour, with a one-pixel blended edge. The colour, centre, radius and method are held in
 * the inherited data map and edited through getLine, and each change is stored and then reported
 * to the listener. apply reads pixels from a snapshot. For each pixel it compares the squared
 * distance from the centre with the squared radius and with the squared radius-plus-one, then
 * chooses the inner colour, a blend or the outer colour.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import java.util.ArrayList;

import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentCircleColor extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_COLOR_CIRCLE";

    private static final String KEY_COLOR = "kC";
    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_R = "kR";
    private static final String KEY_METHOD = "kM";

    public ImageAdjustmentCircleColor(OnImageAdjustmentListener listener) {
        super();
        this.listener = listener;
        this.type = TYPE;
        this.setData(KEY_X, 64);
        this.setData(KEY_Y, 64);
        this.setData(KEY_R, 10);
        this.setData(KEY_COLOR, 1);
        this.setData(KEY_METHOD, 1);
    }

    @Override
    public void apply(WritableImage img, javafx.scene.image.Image original) {
        javafx.scene.image.Image startImage = ImageUtils.copyImage(img);

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        int color = (Integer) getData(KEY_COLOR);
        // The stored int is read as packed ARGB with its alpha bits, then converted to a JavaFX
        // Color for mixing.
        java.awt.Color tmpColor = new java.awt.Color(color, true);

        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);

        int offsetX = (Integer) getData(KEY_X);
        int offsetY = (Integer) getData(KEY_Y);
        int method = (Integer) getData(KEY_METHOD);
        int sizeR = (Integer) getData(KEY_R);
        int rQuadratic = sizeR * sizeR;
        for(int x=0; x<w; x++) {
            for(int y=0; y<h; y++) {
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();
                float dX = (offsetX - x) * (offsetX - x);
                float dY = (offsetY - y) * (offsetY - y);
                javafx.scene.paint.Color c1 = c;
                javafx.scene.paint.Color c2 = value;
                // c1 is the colour outside the circle and c2 the colour inside; method 1 puts the
                // chosen colour inside, and method 2 swaps them so that it fills the outside
                // instead.
                if(method == 2) {
                    c1 = value;
                    c2 = c;
                }

                if(dX + dY < rQuadratic) {
                    // Inside the circle alpha is forced to 1.0, so even a transparent source pixel
                    // becomes opaque there.
                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (c2.getRed() * 255), (int) (c2.getGreen() * 255), (int) (c2.getBlue() * 255), 1.0));
                } else {
                    float AA_RANGE = 1.0f;
                    float AA2 = (sizeR + AA_RANGE) * (sizeR + AA_RANGE);
                    if(dX + dY < (AA2)) {
                        double t = AA2 - (dX + dY);
                        // p is 1 at radius r and 0 at r+1; for r=10 and squared distance 110, p =
                        // 11/21, about 0.52.
                        double p = t / (AA2 - rQuadratic);
                        javafx.scene.paint.Color blendedColor = ColorUtil.blend(c2, c1, p);
                        // Ring pixels take the blend of c2 and c1 weighted by p, but they keep the
                        // source pixel's opacity.
                        img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (blendedColor.getRed() * 255), (int) (blendedColor.getGreen() * 255), (int) (blendedColor.getBlue() * 255), trans));
                    } else {
                        // Outside the ring only the RGB comes from c1 and alpha stays that of the
                        // source pixel, so in method 2 transparent areas stay transparent even
                        // under the chosen colour. The chosen colour's own alpha is never written.
                        img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (c1.getRed() * 255), (int) (c1.getGreen() * 255), (int) (c1.getBlue() * 255), trans));
                    }
                }
            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(2);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentCircleColor.prefix_color"), true);
        // The picked value is stored under KEY_COLOR and cast to Integer on the next apply.
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_COLOR), newValue -> {
            setData(KEY_COLOR, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentCircleColor.prefix_offset"), true);
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_X), 0, 256, 1, newValue -> {
            setData(KEY_X, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_Y), 0, 256, 1, newValue -> {
            setData(KEY_Y, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentCircleColor.prefix_radius"), true);
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_END, (Integer) getData(KEY_R), 0, 256, 1, newValue -> {
            setData(KEY_R, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });

        container.useNextRowFromNow();

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentReplaceColor.prefix_using_method"), true);
        ArrayList<IntStringPair> replaceMethods = new ArrayList<IntStringPair>();
        replaceMethods.add(new IntStringPair(1, Messages.getString("ImageAdjustmentOptions.method_normal")));
        replaceMethods.add(new IntStringPair(2, Messages.getString("ImageAdjustmentOptions.method_inverse")));
        // This is the same two-entry method list as in the circle clip; the selected key, 1 or 2,
        // decides the swap in apply.
        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class,
                IntStringPair.getFromIntValue((Integer) getData(KEY_METHOD), replaceMethods),
                replaceMethods, newValue -> {
                    setData(KEY_METHOD, ((IntStringPair) newValue).getKey());
                    if(listener != null) {
                        listener.onChanged();
                    }
                });

        return container;
    }

}
