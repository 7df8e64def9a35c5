/*
 * Draws a line of text over the current image in a chosen font, size, colour, offset and rotation.
 * The settings live in the data map: the constructor seeds them, the callbacks in getLine
 * overwrite them and notify the listener, and apply reads them on every run. apply loads the font
 * from the /resources/fonts/ file named by FontApi's entry, falling back to Roboto. It then copies
 * the image onto a new ARGB canvas, draws the text anchored at the point (64, 64) plus the
 * offsets, and writes the canvas back into img.
 */
package app.upgrades.model.adjustments;

import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.frames.Messages;
import app.utils.ImageUtils;

import java.awt.Color;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentTextLayer extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_TEXT_LAYER";

    private static final String KEY_TEXT = "kT";
    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_ROTATION = "kR";
    private static final String KEY_COLOR = "kC";

    private static final String KEY_FONT_FAMILY = "kFF";
    private static final String KEY_FONT_SIZE = "kFS";

    public ImageAdjustmentTextLayer(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;
        setData(KEY_TEXT, "Sample text");
        setData(KEY_X, 0);
        setData(KEY_Y, 0);
        setData(KEY_ROTATION, 0);
        setData(KEY_COLOR, Color.WHITE.getRGB());
        setData(KEY_FONT_FAMILY, "");
        setData(KEY_FONT_SIZE, 12);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        String text = (String) getData(KEY_TEXT);
        int offsetX = (int) getData(KEY_X);
        int offsetY = (int) getData(KEY_Y);
        int rotateDegrees = (int) getData(KEY_ROTATION);
        String fontFamily = (String) getData(KEY_FONT_FAMILY);
        int fontSize = (int) getData(KEY_FONT_SIZE);
        // Color(int) treats the stored value as opaque RGB, so any alpha bits in the stored colour
        // are dropped.
        Color fontColor = new Color((int) getData(KEY_COLOR));

        java.awt.Font font = null;
        TPFont tpfont = FontApi.getFontByFamilyName(fontFamily);

        // An unknown family and a font file that fails to load both end in plain Roboto at the
        // chosen size.
        if(tpfont != null) {
            try (InputStream is = ImageAdjustmentTextLayer.class.getResourceAsStream("/resources/fonts/" + tpfont.getFileName())) {
                font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, is).deriveFont(java.awt.Font.PLAIN, fontSize);
            } catch (IOException | FontFormatException e) {
                font = new java.awt.Font("Roboto", java.awt.Font.PLAIN, fontSize);
            }
        }
        else {
            font = new java.awt.Font("Roboto", java.awt.Font.PLAIN, fontSize);
        }

        Image startImage = ImageUtils.copyImage(img);
        BufferedImage newImage = new BufferedImage(
                w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = newImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The current image is painted first so the text lands on top of it, and this happens
        // before any rotation is set.
        g.drawImage(SwingFXUtils.fromFXImage(startImage, null), 0, 0, null);
        if (rotateDegrees != 0) {
            g.getTransform();
            AffineTransform at = new AffineTransform();
            // The rotation replaces the whole transform with one turning about (64, 64), the same
            // point the text is anchored to.
            at.rotate(Math.toRadians(rotateDegrees), 64, 64);
            g.setTransform(at);
        }
        // Width is measured with the same font that is drawn, so the text can be centred.
        FontMetrics metrics = g.getFontMetrics(font);
        int textWidth = metrics.stringWidth(text);

        g.setColor(fontColor);
        g.setFont(font);
        // The text is centred horizontally on x = 64 plus offsetX, and 64 + offsetY is the
        // baseline. Example: a text 60 pixels wide with offset 0 starts at x = 64 - 30 = 34.
        g.drawString(text, offsetX + (64 - textWidth / 2), 64 + offsetY);
        g.dispose();

        // The canvas is copied back into img, replacing its content.
        SwingFXUtils.toFXImage(newImage, img);
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(3);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("Global.text"), true);
        container.addSimpleText(ImageAdjustmentLineCreator.SECTION_END, (String) getData(KEY_TEXT), newValue -> {
            setData(KEY_TEXT, (String) newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.useNextRowFromNow();
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("Global.font"), true);
        // The font list comes from FontApi's simple names, and the stored family is the selected
        // string.
        container.addList(ImageAdjustmentLineCreator.SECTION_MIDDLE, String.class, (String) getData(KEY_FONT_FAMILY), FontApi.getAvailableFontsInSimpleNames(), newValue -> {
            setData(KEY_FONT_FAMILY, (String) newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_FONT_SIZE), 4, 100, 1, newValue -> {
            setData(KEY_FONT_SIZE, (int) newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_END, (Integer) getData(KEY_COLOR), newValue -> {
            setData(KEY_COLOR, (int) newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.useNextRowFromNow();
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("IconEdit.option_offset"), true);
        // Each callback stores the new value and notifies the listener if one is set; the two
        // offset pickers write X and then Y.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_X), -256, 256, 1, newValue -> {
            setData(KEY_X, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_Y), -256, 256, 1, newValue -> {
            setData(KEY_Y, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("OnNewTwitchBitsEvent.and"), false);
        // Rotation is stored in degrees; apply converts it to radians and skips the transform when
        // it is 0.
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_ROTATION), -360, 360, 1, newValue -> {
            setData(KEY_ROTATION, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addLabel(ImageAdjustmentLineCreator.SECTION_END, "degrees", true);

        return container;
    }
}
