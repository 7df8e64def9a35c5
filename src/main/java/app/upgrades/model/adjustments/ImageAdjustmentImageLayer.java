/*
 * Composites an image file onto the working image, either behind it or in front of it. apply loads
 * the file at the stored path and fits it into 128×128. It draws that image and a copy of the
 * working image onto a fresh ARGB canvas in the chosen order, then writes the result back into
 * img. getLine offers a background/foreground list and an image picker; each stores its choice and
 * notifies the listener.
 */
package app.upgrades.model.adjustments;

import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ImageUtils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentImageLayer extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_IMAGE_LAYER";

    private static final String KEY_POSITION = "kP";
    private static final String KEY_IMAGE = "kI";

    public ImageAdjustmentImageLayer(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;

        // set default values
        setData(KEY_POSITION, 0);
        // The empty default path makes apply leave the image untouched until an image is picked.
        setData(KEY_IMAGE, "");
    }

    @Override
    public void apply(WritableImage img, Image original) {
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        int position = (int) getData(KEY_POSITION);
        String pathString = (String) getData(KEY_IMAGE);

        // A null or blank path, or a path whose file does not exist, ends apply without changing
        // img.
        if (pathString == null || pathString.isBlank())
            return;

        File file = new File(pathString);

        if (!file.exists())
            return;

        // The file is loaded scaled to fit 128×128 with its aspect ratio kept and smooth
        // filtering, then drawn at the top-left corner.
        Image icon = new Image(file.toURI().toString(), 128, 128, true, true);

        Image startImage = ImageUtils.copyImage(img);

        BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = newImage.getGraphics();

        // Position 0 draws the loaded image first, so the working image covers it; any other value
        // draws it last, on top.
        if (position == 0) {
            g.drawImage(SwingFXUtils.fromFXImage(icon, null), 0, 0, null);
            g.drawImage(SwingFXUtils.fromFXImage(startImage, null), 0, 0, null);
        } else {
            g.drawImage(SwingFXUtils.fromFXImage(startImage, null), 0, 0, null);
            g.drawImage(SwingFXUtils.fromFXImage(icon, null), 0, 0, null);
        }

        g.dispose();

        // Passing img as the second argument writes the canvas pixels into it rather than into a
        // new image.
        SwingFXUtils.toFXImage(newImage, img);
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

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
}
