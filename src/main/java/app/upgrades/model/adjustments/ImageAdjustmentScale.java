/*
 * Shrinks the current image by a stored percentage and centres it on a transparent canvas the size
 * of the original, using an AWT scaling hint the user picks. getLine builds the editing row whose
 * callbacks overwrite the two settings and notify the listener, and apply reads them back on every
 * run. Pixels come from img, which may already hold earlier adjustments, while the canvas size
 * comes from original.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentScale extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_SCALE";

    private static final String KEY_PERCENTAGE = "kP";
    private static final String KEY_SCALE_TYPE = "kT";

    public ImageAdjustmentScale(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;
        // Defaults are 90 percent and scale type 1, which is the value of
        // java.awt.Image.SCALE_DEFAULT.
        setData(KEY_PERCENTAGE, 90);
        setData(KEY_SCALE_TYPE, 1);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        Image startImage = ImageUtils.copyImage(img);
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();
        int percentageValue = (int) getData(KEY_PERCENTAGE);
        double percentage = percentageValue / 100.0;
        double wScaled = Math.max(1.0, w * percentage);
        double hScaled = Math.max(1.0, h * percentage);
        // Example: a 128-pixel side at 90 percent gives 115.2, truncated to 115, so the offset is
        // (128 - 115) / 2 = 6; an odd remainder rounds down, leaving the spare pixel on the right
        // or bottom.
        int wOffset = (w - (int)wScaled) / 2;
        int hOffset = (h - (int)hScaled) / 2;
        int scaleType = (int) getData(KEY_SCALE_TYPE);

        BufferedImage awtImage = SwingFXUtils.fromFXImage(startImage, null);
        // scaleType goes straight to getScaledInstance as the AWT hint; the result is a plain AWT
        // Image, so it is drawn onto a new ARGB canvas instead of being used directly.
        java.awt.Image tmpImage = awtImage.getScaledInstance((int) wScaled, (int) hScaled, scaleType);
        BufferedImage newImage = new BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = newImage.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new java.awt.Color(0, 0, 0, 0));
        g.fillRect(0,0, w, h);
        // Everything outside the scaled image stays transparent.
        g.drawImage(tmpImage, wOffset, hOffset, null);
        g.dispose();

        SwingFXUtils.toFXImage(newImage, img);
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentScale.prefix"), true);
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_PERCENTAGE), 1, 100, 1, newValue -> {
            setData(KEY_PERCENTAGE, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, "%    " + Messages.getString("TimerAction.label_using_timer_system"), true);

        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(java.awt.Image.SCALE_DEFAULT, "Default method"));
        options.add(new IntStringPair(java.awt.Image.SCALE_FAST, "Fast method"));
        options.add(new IntStringPair(java.awt.Image.SCALE_SMOOTH, "Smooth method"));
        options.add(new IntStringPair(java.awt.Image.SCALE_REPLICATE, "Replicate method"));
        options.add(new IntStringPair(java.awt.Image.SCALE_AREA_AVERAGING, "Area Averaging method"));
        // The stored id is turned into a pair so the list opens on the current method.
        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class, getIntStringPairFromId((int) getData(KEY_SCALE_TYPE)), options, newValue -> {
            setData(KEY_SCALE_TYPE, ((IntStringPair) newValue).getKey());
            if(listener != null) {
                listener.onChanged();
            }
        });
        return container;
    }

    /**
     * Any value other than the five hint constants falls back to the default method, so the list
     * always gets an entry to show.
     */
    private IntStringPair getIntStringPairFromId(int data) {
        switch(data) {
            case java.awt.Image.SCALE_DEFAULT:
                return new IntStringPair(java.awt.Image.SCALE_DEFAULT, "Default method");
            case java.awt.Image.SCALE_FAST:
                return new IntStringPair(java.awt.Image.SCALE_FAST, "Fast method");
            case java.awt.Image.SCALE_SMOOTH:
                return new IntStringPair(java.awt.Image.SCALE_SMOOTH, "Smooth method");
            case java.awt.Image.SCALE_REPLICATE:
                return new IntStringPair(java.awt.Image.SCALE_REPLICATE, "Replicate method");
            case java.awt.Image.SCALE_AREA_AVERAGING:
                return new IntStringPair(java.awt.Image.SCALE_AREA_AVERAGING, "Area Averaging method");
            default:
                return new IntStringPair(java.awt.Image.SCALE_DEFAULT, "Default method");
        }
    }
}
