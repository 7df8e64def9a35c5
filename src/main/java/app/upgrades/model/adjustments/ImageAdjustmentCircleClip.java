/*
 * Clips an image to a circle, or cuts a circular hole in it, by rewriting each pixel's alpha
 * according to its squared distance from a centre point. The centre, radius and method live in the
 * inherited data map, start at (64, 64), 10 and 1, and are edited through the pickers and list in
 * getLine. Each change is stored and then reported to the listener. apply reads from a snapshot,
 * so every pixel is judged on its unmodified colour.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ImageUtils;

import java.util.ArrayList;

import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageAdjustmentCircleClip extends ImageAdjustmentModel {

    public static final String TYPE = "IMAGE_ADJUSTMENT_CLIP_CIRCLE";

    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_R = "kR";
    private static final String KEY_METHOD = "kM";

    public ImageAdjustmentCircleClip(OnImageAdjustmentListener listener) {
        super();
        this.listener = listener;
        this.type = TYPE;
        this.setData(KEY_X, 64);
        this.setData(KEY_Y, 64);
        this.setData(KEY_R, 10);
        this.setData(KEY_METHOD, 1);
    }

    @Override
    public void apply(WritableImage img, javafx.scene.image.Image original) {
        javafx.scene.image.Image startImage = ImageUtils.copyImage(img);

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        Color value = Color.TRANSPARENT;

        int offsetX = (Integer) getData(KEY_X);
        int offsetY = (Integer) getData(KEY_Y);
        int method = (Integer) getData(KEY_METHOD);
        int sizeR = (Integer) getData(KEY_R);
        // Distances are compared squared, avoiding square roots; radius 10 gives 100.
        int rQuadratic = sizeR * sizeR;

        for(int x=0; x<w; x++) {
            for(int y=0; y<h; y++) {
                Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();
                float dX = (offsetX - x) * (offsetX - x);
                float dY = (offsetY - y) * (offsetY - y);
                // Method 1 clears pixels inside the circle and keeps those outside; method 2, or
                // any other value, does the reverse.
                if(method == 1) {
                    if (dX + dY < rQuadratic) {
                        img.getPixelWriter().setColor(x, y, Color.rgb(0, 0, 0, 0));
                    } else {
                        float AA_RANGE = 1.0f;
                        // A one-pixel fade ring lies between radius r and r+1: for r=10, squared
                        // distances from 100 up to 121.
                        float AA2 = (sizeR + AA_RANGE) * (sizeR + AA_RANGE);
                        if (dX + dY < (AA2)) {
                            double t = AA2 - (dX + dY);
                            // p falls from 1 at the inner edge to 0 at the outer edge; at squared
                            // distance 110, t = 11 and p = 11/21, about 0.52.
                            double p = t / (AA2 - rQuadratic);
                            // In the ring, alpha rises from 0 on the inside toward 1 on the
                            // outside, ignoring the pixel's own opacity; the example gives about
                            // 0.48.
                            img.getPixelWriter().setColor(x, y, Color.rgb((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), 1.0-p));
                        } else {
                            img.getPixelWriter().setColor(x, y, Color.rgb((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), c.getOpacity()));
                        }
                    }
                } else {
                    if(dX + dY < rQuadratic) {
                        // Inside the circle the pixel keeps both its colour and its opacity.
                        img.getPixelWriter().setColor(x, y, Color.rgb((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), trans));
                    } else {
                        float AA_RANGE = 1.0f;
                        float AA2 = (sizeR + AA_RANGE) * (sizeR + AA_RANGE);
                        if(dX + dY < (AA2)) {
                            double t = AA2 - (dX + dY);
                            double p = t / (AA2 - rQuadratic);
                            // Inverse fade: alpha is p, so it goes from 1 at the circle edge down
                            // to 0 one pixel further out.
                            img.getPixelWriter().setColor(x, y, Color.rgb((int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), p));
                        } else {
                            img.getPixelWriter().setColor(x, y, Color.rgb(0, 0, 0, 0));
                        }
                    }
                }

            }
        }
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(2);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentCircleClip.prefix_offset"), true);
        // The X and Y pickers share one row; each writes its own key and then notifies the
        // listener if one exists.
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
        // The list entries map method keys 1 and 2 to localized names; getFromIntValue preselects
        // the entry whose key matches the stored method.
        ArrayList<IntStringPair> replaceMethods = new ArrayList<IntStringPair>();
        replaceMethods.add(new IntStringPair(1, Messages.getString("ImageAdjustmentOptions.method_normal")));
        replaceMethods.add(new IntStringPair(2, Messages.getString("ImageAdjustmentOptions.method_inverse")));
        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class,
                IntStringPair.getFromIntValue((Integer) getData(KEY_METHOD), replaceMethods),
                replaceMethods, newValue -> {
                    // Stores the chosen entry's key, so apply sees 1 or 2.
                    setData(KEY_METHOD, ((IntStringPair) newValue).getKey());
                    if(listener != null) {
                        listener.onChanged();
                    }
                });

        return container;
    }

}
