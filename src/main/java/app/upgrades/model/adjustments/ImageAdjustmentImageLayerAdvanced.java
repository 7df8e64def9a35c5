/*
 * Composites an image file onto the working image like the simple image layer, but the user can
 * also scale and offset the added image and choose its scaling algorithm. apply reads all six
 * stored values and resizes the loaded image to a percentage of the working image's size. It
 * centres the result on a transparent canvas of that size, shifted by the offsets. It then draws
 * that canvas and a copy of the working image onto a second canvas in the chosen order and writes
 * the result back into img. getLine builds three groups of controls (position and image, offset,
 * scale and algorithm); each stores into data and notifies the listener.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentImageLayerAdvanced extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_IMAGE_ADVANCED_LAYER";

    private static final String KEY_POSITION = "kPo";
    private static final String KEY_IMAGE = "kI";
    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_PERCENTAGE = "kPe";
    /**
     * Holds one of the java.awt.Image SCALE_* hints, which is passed straight to
     * getScaledInstance.
     */
    private static final String KEY_SCALE_TYPE = "kT";

    public ImageAdjustmentImageLayerAdvanced(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;

        // set default values
        setData(KEY_POSITION, 0);
        setData(KEY_IMAGE, "");
        setData(KEY_X, 0);
        setData(KEY_Y, 0);
        // At 100 percent the added image is stretched to the full size of the working image.
        setData(KEY_PERCENTAGE, 100);
        setData(KEY_SCALE_TYPE, BufferedImage.SCALE_DEFAULT);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        int position = (int) getData(KEY_POSITION);
        String pathString = (String) getData(KEY_IMAGE);
        int offsetX = (int) getData(KEY_X);
        int offsetY = (int) getData(KEY_Y);
        int percentValue = (int) getData(KEY_PERCENTAGE);
        int scaleType = (int) getData(KEY_SCALE_TYPE);

        // The target size comes from the working image, not the loaded file. For a 200×150 image
        // at 50 percent, the added image becomes 100×75, stretched regardless of its own aspect
        // ratio.
        double percentage = ((double) percentValue) / 100.0;
        double wScaled = ((double) w) * percentage;
        double hScaled = ((double) h) * percentage;

        // Half of the unused width and height, so the scaled image is centred before the user
        // offsets are added. At 200×150 and 50 percent this gives 50 and 37, because integer
        // division drops the remainder.
        int wScaleOffset = ((w - (int) wScaled) / 2);
        int hScaleOffset = ((h - (int) hScaled) / 2);

        // Checked after the sizes are computed. A blank or null path, or a missing file, returns
        // without changing img.
        if (pathString == null || pathString.isBlank())
            return;

        File file = new File(pathString);

        if (!file.exists())
            return;

        Image icon = null;

        // Working images wider than 128 pixels load the file at full resolution. Narrower ones fit
        // it into 128×128 with its aspect ratio kept, and the result is rescaled to the target
        // size below either way.
        if (w > 128)
            icon = new Image(file.toURI().toString());
        else
            icon = new Image(file.toURI().toString(), 128, 128, true, true);

        BufferedImage awtImage = SwingFXUtils.fromFXImage(icon, null);

        // getScaledInstance returns a plain AWT Image, so it is drawn onto a BufferedImage canvas
        // below to get something SwingFXUtils can convert.
        java.awt.Image tmpImage = awtImage.getScaledInstance(Math.max(1, (int) wScaled), Math.max(1, (int) hScaled), scaleType);

        // convert to JavaFX Image
        BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // The canvas has the working image's size and starts fully transparent, so everything
        // outside the scaled image stays see-through when composited. Parts pushed past the canvas
        // edges by the offsets are cut off.
        Graphics2D g = newImage.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new Color( 0, 0, 0, 0 ));
        g.fillRect(0, 0, w, h);
        g.drawImage(tmpImage, wScaleOffset + offsetX, hScaleOffset + offsetY, null);
        g.dispose();
        WritableImage alteredIcon = SwingFXUtils.toFXImage(newImage, null);

        Image startImage = ImageUtils.copyImage(img);

        BufferedImage outputImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics gOutput = outputImage.getGraphics();

        // Position 0 puts the added image behind the working image; any other value puts it in
        // front.
        if (position == 0) {
            gOutput.drawImage(SwingFXUtils.fromFXImage(alteredIcon, null), 0, 0, null);
            gOutput.drawImage(SwingFXUtils.fromFXImage(startImage, null), 0, 0, null);
        } else {
            gOutput.drawImage(SwingFXUtils.fromFXImage(startImage, null), 0, 0, null);
            gOutput.drawImage(SwingFXUtils.fromFXImage(alteredIcon, null), 0, 0, null);
        }

        gOutput.dispose();

        // Writes the composite into img through the second argument rather than creating a new
        // image.
        SwingFXUtils.toFXImage(outputImage, img);
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(3);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentImageLayer.label_add_image"), true);

        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(0, Messages.getString("General.background")));
        options.add(new IntStringPair(1, Messages.getString("General.foreground")));

        container.addList(ImageAdjustmentLineCreator.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_POSITION)), options, (value) -> {
            setData(KEY_POSITION, ((IntStringPair) value).getKey());
            if (this.listener != null)
                this.listener.onChanged();
        });

        container.addImagePicker(ImageAdjustmentLineCreator.SECTION_END, (String) getData(KEY_IMAGE), (newValue) -> {
            setData(KEY_IMAGE, newValue);
            if (this.listener != null)
                this.listener.onChanged();
        });

        // next
        container.useNextRowFromNow();

        // Offset
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentOffset.prefix"), true);
        // Offsets run from -256 to 256 pixels on each axis and are added to the centring offset.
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

        // next
        container.useNextRowFromNow();

        // Scale
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentScale.prefix"), true);
        // Scale is limited to 1–100 percent, so the added image never exceeds the working image's
        // size.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int) getData(KEY_PERCENTAGE), 1, 100, 1, (newValue) -> {
            setData(KEY_PERCENTAGE, newValue);
            if (this.listener != null)
                this.listener.onChanged();
        });
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, "%    " + Messages.getString("TimerAction.label_using_timer_system"), true);

        // Keys are the java.awt.Image scaling hints stored under KEY_SCALE_TYPE; the labels are
        // fixed English text rather than looked up through Messages.
        ArrayList<IntStringPair> scaleOptions = new ArrayList<>();
        scaleOptions.add(new IntStringPair(BufferedImage.SCALE_DEFAULT, "Default method"));
        scaleOptions.add(new IntStringPair(BufferedImage.SCALE_FAST, "Fast method"));
        scaleOptions.add(new IntStringPair(BufferedImage.SCALE_SMOOTH, "Smooth method"));
        scaleOptions.add(new IntStringPair(BufferedImage.SCALE_REPLICATE, "Replicate method"));
        scaleOptions.add(new IntStringPair(BufferedImage.SCALE_AREA_AVERAGING, "Area Averaging method"));

        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class, getIntStringPairFromId((int) getData(KEY_SCALE_TYPE)), scaleOptions, (value) -> {
            setData(KEY_SCALE_TYPE, ((IntStringPair) value).getKey());
            if (this.listener != null)
                this.listener.onChanged();
        });

        return container;
    }

    /**
     * Any id other than 1 is shown as the background option.
     */
    private IntStringPair getPairFromId(int id) {
        return switch (id) {
			default -> new IntStringPair(0, Messages.getString("General.background"));
			case 1 -> new IntStringPair(1, Messages.getString("General.foreground"));
		};
    }

    /**
     * Maps a stored hint back to its list entry so the list shows the current choice; unknown
     * values show the default method.
     */
    private IntStringPair getIntStringPairFromId(int data) {
        return switch(data) {
            default -> new IntStringPair(BufferedImage.SCALE_DEFAULT, "Default method");
            case BufferedImage.SCALE_FAST -> new IntStringPair(BufferedImage.SCALE_FAST, "Fast method");
            case BufferedImage.SCALE_SMOOTH -> new IntStringPair(BufferedImage.SCALE_SMOOTH, "Smooth method");
            case BufferedImage.SCALE_REPLICATE -> new IntStringPair(BufferedImage.SCALE_REPLICATE, "Replicate method");
            case BufferedImage.SCALE_AREA_AVERAGING -> new IntStringPair(BufferedImage.SCALE_AREA_AVERAGING, "Area Averaging method");
        };
    }
}
