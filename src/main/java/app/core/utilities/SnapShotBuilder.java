/*
 * Composes a vertical stack of rows (titles, subtitles, label/value descriptors, images, centered
 * button previews and blank spacers) into one image. Each add method appends a Row to an ordered
 * list and grows the running height. Wide images also raise the width, and the method returns the
 * builder so calls chain. getSnapShotImage paints every row top to bottom onto one JavaFX Canvas
 * and snapshots it. If that snapshot fails with an image-loader error, it switches to
 * getSnapShotImagePixelByPixel, which renders each row at four times size into a pixel buffer and
 * scales the result by a quarter. renderPaneInMemory separately snapshots a Pane by attaching it
 * to a temporary scene.
 */
package app.core.utilities;

import app.core.logging.Logger;
import app.utils.Tools;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Pair;

/**
 * Allows a way of building snapshot images of UI objects
 */
public class SnapShotBuilder {

    // ===================================================================================
    private static final int DEFAULT_TITLE_HEIGHT = 50;
    /**
     * Fixed slot height for descriptor rows; title and subtitle rows use DEFAULT_TITLE_HEIGHT,
     * which both render paths also add once more below the last row when sizing the output.
     */
    private static final int DEFAULT_DESCRIPTOR_HEIGHT = 30;

    /**
     * Rows in insertion order; both render paths draw them in this order, so the first row added
     * ends up at the top.
     */
    private ArrayList<Row> rows = new ArrayList<Row>();
    /**
     * Running sum of row heights, including vertical image offsets; the canvas is sized from it, so every
     * add method must add its row height here.
     */
    private int height;
    /**
     * Canvas width, starting at 600 and only ever raised by image rows, never lowered.
     */
    private int width = 600;
    /**
     * Key/value pairs drawn in the top-right corner by the pixel-by-pixel path only;
     * getSnapShotImage does not draw them.
     */
    private ArrayList<Pair<String,String>> debugData = new ArrayList<Pair<String,String>>();

    // ===================================================================================
    // Public Methods    
    // ===================================================================================

    public SnapShotBuilder addHeader(Image header) {
        // A null header adds no row and leaves height unchanged.
        if(header == null){
            return this;
        }
        // Header rows are drawn at x 0 without widening the canvas, so a header wider than width
        // is cut off on the right.
        Row newRow = new Row(Row.TYPE_IMAGE, header, (int)header.getHeight(), false);
        rows.add(newRow);
        height += header.getHeight();
        return this;
    }
    
    public SnapShotBuilder addImage(WritableImage image) {
        if(image == null){
            return this;
        }
        Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int)image.getHeight(), true);
        rows.add(newRow);
        height += image.getHeight();
        // Keeps a 10 px margin right of the image: a 700 px wide image raises width from 600 to
        // 710, while a 400 px image leaves it at 600.
        width = (int)Math.max(width, image.getWidth() + 10);
        return this;
    }
    
    public SnapShotBuilder addImage(WritableImage image, int offsetX, int offsetY) {
        if(image == null){
            return this;
        }
        Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int)image.getHeight(), true);
        // Both render paths advance to the next row by height plus offsetY, so offsetY also pushes
        // every later row down.
        newRow.setOffset(offsetX, offsetY);
        rows.add(newRow);
        height += image.getHeight() + offsetY;
        // The horizontal shift counts toward the width, e.g. a 500 px image at offsetX 200 needs
        // 500 + 10 + 200 = 710.
        width = (int)Math.max(width, image.getWidth() + 10 + offsetX);
        return this;
    }

    public SnapShotBuilder addImage(Image image) {
        // Defaults to widening the canvas for images wider than the current width.
        return addImage(image, true);
    }

    public SnapShotBuilder addImage(Image image, boolean shouldWidenImageIfNecessary) {
        if(image == null){
            return this;
        }
        Row newRow = new Row(Row.TYPE_IMAGE, image, (int)image.getHeight(), true);
        rows.add(newRow);
        height += image.getHeight();
        // When false, a wider image still keeps its full width in the row but is cut off at the
        // canvas edge.
        if(shouldWidenImageIfNecessary){
            width = (int)Math.max(width, image.getWidth() + 10);
        }
        return this;
    }

    public SnapShotBuilder addTitle(String text) {
        // Only the text is stored; nothing is measured here, so long text is neither wrapped nor
        // used to widen the canvas.
        Row newRow = new Row(Row.TYPE_TITLE, text, DEFAULT_TITLE_HEIGHT, true);
        rows.add(newRow);
        height += DEFAULT_TITLE_HEIGHT;
        return this;
    }
    
    public SnapShotBuilder addSubTitle(String text) {
        // Same slot height as a title; only the font size differs when drawn.
        Row newRow = new Row(Row.TYPE_SUB_TITLE, text, DEFAULT_TITLE_HEIGHT, true);
        rows.add(newRow);
        height += DEFAULT_TITLE_HEIGHT;
        return this;
    }
    
    public SnapShotBuilder addDescriptor(String label, String value) {
        // Label and value travel together as one Pair and are drawn later in two fixed columns.
        Row newRow = new Row(Row.TYPE_DESCRIPTOR, new Pair<String, String>(label, value), DEFAULT_DESCRIPTOR_HEIGHT, true);
        rows.add(newRow);
        height += DEFAULT_DESCRIPTOR_HEIGHT;
        return this;
    }
    
    /**
     * Returns nothing, so unlike the add methods this call cannot be chained.
     */
    public void addDebugInfo(String key, String value){
        this.debugData.add(new Pair<String, String>(key, value));
    }

    public SnapShotBuilder addSpace(int height) {
        // Spacer rows carry no item and draw nothing; they only move the next row down.
        Row newRow = new Row(Row.TYPE_SPACER, null, height, false);
        rows.add(newRow);
        this.height += height;
        return this;
    }

    public SnapShotBuilder addButtonPreview(Image image, int offsetX, int offsetY) {
        // -- Gets the width and height of the buttons. We are misusing
        // -- this part of the row building to help us build the row
        int imgWidth = (int) image.getWidth();
        int imgHeight = (int) image.getHeight();

        // -- Create a new row
        Row newRow = new Row(Row.TYPE_CENTERED_IMAGE, image, imgHeight, true, imgWidth, imgHeight);
        rows.add(newRow);
        height += imgHeight;
        // No 10 px margin is added here, since the image is centered rather than drawn from the
        // left edge.
        width = (int) Math.max(width, image.getWidth());
        return this;
    }

    /**
     * Returns null when the snapshot fails for any reason other than the image-loader error
     * handled at the end.
     */
    public WritableImage getSnapShotImage() {
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#2a2a2a"));

        // ------------------------------------
        // -- 1. Build the canvas for drawing
        // -- A. Set the background to the final size
        int currentHeight = 0;
        // The canvas is one title height taller than the row total, leaving a band below the last
        // row; a title plus a descriptor gives 50 + 30 + 50 = 130 px.
        Canvas canvas = new Canvas(width, height + DEFAULT_TITLE_HEIGHT);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(Color.web("#2a2a2a"));
        // Filling the whole canvas first means spacers and any area no image covers keep the
        // background color.
        gc.fillRect(0, 0, width, height + DEFAULT_TITLE_HEIGHT);
        // -- B. Set the default color and font
        gc.setFill(Color.web("#ffffff"));
        gc.setFont(new Font("Roboto", 32));

        // ------------------------------------
        // -- 2. Iterate through the rows and draw
        for (Row row : rows) {
            // -- Switch so we can draw based on type
            switch (row.type) {
                case Row.TYPE_TITLE: {
                    gc.setFont(new Font("Roboto", 32));
                    // The baseline sits 10 px above the bottom of the 50 px slot, i.e. at
                    // currentHeight + 40.
                    gc.fillText((String) row.item, 22, currentHeight + DEFAULT_TITLE_HEIGHT - 10);
                    break;
                }
                case Row.TYPE_SUB_TITLE: {
                    gc.setFont(new Font("Roboto", 22));
                    gc.fillText((String) row.item, 22, currentHeight + DEFAULT_TITLE_HEIGHT - 10);
                    break;

                }
                case Row.TYPE_IMAGE: {
                    gc.drawImage((Image) row.item, 0, currentHeight);
                    break;
                }
                case Row.TYPE_WRITABLE_IMAGE: {
                    System.out.println("Writable Image widht: " + ((WritableImage) row.item).getWidth());
                    // The offsets move the image within its slot; offsetY is also added to the row
                    // advance after the switch.
                    gc.drawImage((WritableImage) row.item, 0 + row.offsetX, currentHeight + row.offsetY);
                    break;
                }
                case Row.TYPE_CENTERED_IMAGE: {
                    // -- Fill the background area
                    gc.setFill(Color.web("#4b4b4b"));
                    // row.y holds the image height set in addButtonPreview, so the band spans the
                    // full width for exactly the image's height.
                    gc.fillRect(0, currentHeight, width, row.y);

                    // -- Calculate the center offset
                    int w = row.x;
                    // Centers horizontally: a 200 px image on a 600 px canvas starts at (600 -
                    // 200) / 2 = 200. An image wider than the canvas gets a negative offset and is
                    // cut off on both sides.
                    int offset = (int) (((width - w) * .5f));
                    gc.drawImage((Image) row.item, offset, currentHeight);
                    break;
                }
                case Row.TYPE_DESCRIPTOR: {
                    // -- Fill the background area
                    gc.setFill(Color.web("#4b4b4b"));
                    // The band spans the full width and the fixed descriptor height, giving each
                    // descriptor its own backing strip.
                    gc.fillRect(0, currentHeight, width, DEFAULT_DESCRIPTOR_HEIGHT);

                    Pair<String, String> item = (Pair<String, String>) row.item;
                    // -- Print label and value
                    gc.setFill(Color.web("#b4b4b4"));
                    gc.setFont(new Font("Roboto", 16));
                    // The label sits at x 24 and the value at x 300, both on a baseline 5 px above
                    // the slot's bottom, so values line up in one column across descriptor rows.
                    gc.fillText(item.getKey(), 24, currentHeight + DEFAULT_DESCRIPTOR_HEIGHT - 5);

                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 16));
                    gc.fillText(item.getValue(), 300, currentHeight + DEFAULT_DESCRIPTOR_HEIGHT - 5);
                    break;
                }
                default: {
                    break;
                }
            }
            // -- Need to access the default fill as last action since we change fill font and colors for text elements
            gc.setFill(Color.web("#ffffff"));
            // -- add the row height to the current height and continue
            System.out.println("H: " + currentHeight);
            // Because offsetY is added here, an offset image shifts every later row as well;
            // offsetX never affects later rows.
            currentHeight += row.height + row.offsetY;
        }

        // ------------------------------------
        // -- 3. Build and return the final image
        try {
            // Passing null lets JavaFX allocate a new image the size of the canvas.
            return canvas.snapshot(sp, null);

        } catch (Exception e) {
            // Only this loader error falls back to the pixel-by-pixel renderer; any other failure
            // is logged and the method returns null.
            if (e.getMessage().contains("Unrecognized image loader")) {
                return getSnapShotImagePixelByPixel();
            }
            Logger.get().logError("Image SnapShot", "Failed to create snapshot: " + e.getMessage());
            return null;
        }
    }

    /**
     * Scales through AWT. The JavaFX image is converted to a BufferedImage, smoothly resized,
     * drawn onto a new ARGB image and converted back. Sizes truncate toward zero, so a 370 px
     * height at factor 0.25 becomes 92 px.
     */
    private WritableImage scaleImage(Image origin, double factor) {
        int originW = (int) origin.getWidth();
        int originH = (int) origin.getHeight();

        int scaledW = (int) (originW * factor);
        int scaledH = (int) (originH * factor);

        BufferedImage awtImage = SwingFXUtils.fromFXImage(origin, null);
        java.awt.Image tmpImage = awtImage.getScaledInstance(scaledW, scaledH, java.awt.Image.SCALE_SMOOTH);
        BufferedImage newImage = new BufferedImage(scaledW, scaledH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = newImage.createGraphics();
        // Clearing to fully transparent under SrcOver means transparent parts of the source stay
        // transparent in the scaled copy.
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new java.awt.Color(0,0,0,0));
        g.fillRect(0,0, scaledW, scaledH);
        g.drawImage(tmpImage, 0, 0, null);
        g.dispose();
        WritableImage img = new WritableImage(scaledW, scaledH);
        SwingFXUtils.toFXImage(newImage, img);

        return img;

    }

    /**
     * Renders every row at four times scale into one pixel buffer, pastes the rows and then the
     * debug info, and finally scales the whole buffer by 0.25. The first pass changes each row's
     * height in place, and the original heights are restored before this returns.
     */
    public WritableImage getSnapShotImagePixelByPixel() {
        // The buffer is in 4x pixels. It is at least 2400 wide, four times the canvas path's 600,
        // so the descriptor values drawn at x 1200 and the 800 px debug entries fit.
        int correctedWidht = Math.max(width, 2400);
        // Starts from the same total as the canvas path, including the extra 50 px band below the
        // rows, before the rows are enlarged.
        int correctedHeight = height + 50;

        int[] originalHeights = rows.stream().mapToInt(entry -> entry.height).toArray();
        // ---------------------------------
        // -- 1. Need to calculate the total height before creating canvas
        for (Row row : rows) {
            switch (row.type) {
                case Row.TYPE_TITLE: {
                    // Adding three times the height makes the slot four times as tall: a 50 px
                    // title becomes 200 px, matching the 4x fonts and positions used when drawing.
                    int increase = row.height * 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                }
                case Row.TYPE_SUB_TITLE: {
                    int increase = row.height * 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                }
                case Row.TYPE_IMAGE: {
                    // Image rows grow by three times the image's own height, so a 40 px image row
                    // becomes 160 px, matching the 4.0 scale applied when it is drawn.
                    int increase = (int) ((Image) row.item).getHeight() * 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                }
                case Row.TYPE_CENTERED_IMAGE: {
                    int increase = (int) ((Image) row.item).getHeight() * 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                }
                case Row.TYPE_DESCRIPTOR: {
                    int increase = row.height * 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                }
                case Row.TYPE_SPACER: {
                    int increase = row.height * 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Sized from the enlarged total; a title plus a descriptor gives 80 + 50 + 150 + 90 = 370
        // pixel rows.
        WritableImage result = new WritableImage(correctedWidht, correctedHeight);
        PixelWriter pw = result.getPixelWriter();

        // ---------------------------------
        // -- 2. Draw background
        int alpha = 255;
        int r = 42;
        int g = 42;
        int b = 42;
        // Packs alpha, red, green and blue into one int in ARGB order so the whole buffer can be
        // filled with a single setPixels call.
        int pixel = (alpha << 24) | (r << 16) | (g << 8) | b;
        int[] pixels = new int[correctedWidht * correctedHeight];
        Arrays.fill(pixels, pixel);
        // The scanline stride equals the width because the array is laid out row after row with no
        // padding.
        pw.setPixels(0, 0, correctedWidht, correctedHeight, PixelFormat.getIntArgbInstance(), pixels, 0, correctedWidht);

        // ---------------------------------
        // -- 3. Draw Rows
        // ---------------------------------
        int currentHeight = 0;
        for (Row row : rows) {
            switch (row.type) {
                case Row.TYPE_TITLE: {
                    // ------------------------------
                    // -- 1. Create a row title canvas
                    Canvas canvas = new Canvas(width, row.height);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    // ------------------------------
                    // -- Fill the background
                    gc.setFill(Color.web("#2a2a2a"));
                    gc.fillRect(0, 0, width, height + 50);
                    // -- Set font and write item
                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 128));
                    // Font size and baseline are four times the canvas path's values: size 32
                    // becomes 128 and the 40 px baseline becomes 160.
                    gc.fillText((String) row.item, 53, 160);
                    // ------------------------------
                    // -- 2. snapshot the new canvas
                    SnapshotParameters sp = new SnapshotParameters();
                    sp.setFill(Color.web("#2a2a2a"));
                    WritableImage endImage = canvas.snapshot(sp, null);

                    // ------------------------------
                    // -- 3. Set pixels from endImage to result
                    result.getPixelWriter().setPixels(
                            0,
                            currentHeight,
                            (int) endImage.getWidth(),
                            (int) endImage.getHeight(),
                            endImage.getPixelReader(),
                            0,
                            0);
                    break;
                }
                case Row.TYPE_SUB_TITLE: {
                    // ------------------------------
                    // -- 1. Create a row title canvas
                    Canvas canvas = new Canvas(width, row.height);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    // ------------------------------
                    // -- Fill the background
                    gc.setFill(Color.web("#2a2a2a"));
                    gc.fillRect(0, 0, width, height + 50);
                    // -- Set font and write item
                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 88));
                    // Same layout as the title at 4x, with size 88 being four times the canvas
                    // path's subtitle size of 22.
                    gc.fillText((String) row.item, 53, 160);
                    // ------------------------------
                    // -- 2. snapshot the new canvas
                    SnapshotParameters sp = new SnapshotParameters();
                    sp.setFill(Color.web("#2a2a2a"));
                    WritableImage endImage = canvas.snapshot(sp, null);

                    // ------------------------------
                    // -- 3. Set pixels from endImage to result
                    result.getPixelWriter().setPixels(
                            0,
                            currentHeight,
                            (int) endImage.getWidth(),
                            (int) endImage.getHeight(),
                            endImage.getPixelReader(),
                            0,
                            0);
                    break;
                }
                case Row.TYPE_IMAGE: {
                    Image rowImage = (Image) row.item;
                    // Enlarged by 4 so the image fills the slot that the first pass grew to four
                    // times the image height.
                    WritableImage img = scaleImage(rowImage, 4.0);
                    // ------------------------------
                    // -- Set pixels from the scaled image to result
                    result.getPixelWriter().setPixels(
                            0,
                            currentHeight,
                            (int) img.getWidth(),
                            (int) img.getHeight(),
                            img.getPixelReader(),
                            0,
                            0);
                    break;
                }
                case Row.TYPE_WRITABLE_IMAGE: {
                    WritableImage rowWritableImage = (WritableImage) row.item;
                    // Writable image rows are copied at their own size and offsets, without
                    // scaling.
                    result.getPixelWriter().setPixels(
                            0 + row.offsetX,
                            currentHeight + row.offsetY,
                            (int) rowWritableImage.getWidth(),
                            (int) rowWritableImage.getHeight(),
                            rowWritableImage.getPixelReader(),
                            0,
                            0);
                    break;
                }
                case Row.TYPE_CENTERED_IMAGE: {
                    // Width is multiplied by 4 to match the enlarged image pasted below; the
                    // offset is then clamped to 0 so an image wider than the buffer starts at the
                    // left edge.
                    int w = (int) ((Image) row.item).getWidth() * 4;
                    int h = row.height;

                    // -- Calculate the center offset
                    int offset = (int) (((correctedWidht - w) * .5f));
                    offset = Math.max(offset, 0);

                    // -- Fill the background area
                    for (int y = currentHeight; y < currentHeight + h; y++) {
                        for (int x = 0; x < correctedWidht; x++) {
                            result.getPixelWriter().setColor(x, y, Color.web("#4b4b4b"));
                        }
                    }

                    // Enlarged by 4 like TYPE_IMAGE rows before being pasted at the centered
                    // offset.
                    WritableImage rowCenteredImage = scaleImage((Image) row.item, 4.0);
                    // ------------------------------
                    // -- Set pixels from the scaled image to result
                    result.getPixelWriter().setPixels(
                            offset,
                            currentHeight,
                            (int) rowCenteredImage.getWidth(),
                            (int) rowCenteredImage.getHeight(),
                            rowCenteredImage.getPixelReader(),
                            0,
                            0);
                    break;
                }
                case Row.TYPE_DESCRIPTOR: {
                    // ------------------------------
                    // -- 1. Create a row descriptor canvas
                    Canvas canvas = new Canvas(correctedWidht, row.height);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    // ------------------------------
                    // -- Fill the background
                    gc.setFill(Color.web("#4b4b4b"));
                    // DEFAULT_DESCRIPTOR_HEIGHT * 4 = 120 equals the enlarged descriptor slot from
                    // the first pass.
                    gc.fillRect(0, 0, correctedWidht, DEFAULT_DESCRIPTOR_HEIGHT * 4);

                    Pair<String, String> item = (Pair<String, String>) row.item;

                    // -- Set font and write item
                    gc.setFill(Color.web("#b4b4b4"));
                    gc.setFont(new Font("Roboto", 64));
                    // Positions are four times the canvas path's: x 24 and 300 become 96 and 1200,
                    // the baseline of 25 becomes 100, and font size 16 becomes 64.
                    gc.fillText(item.getKey(), 96, 100);

                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 64));
                    gc.fillText(item.getValue(), 1200, 100);
                    // ------------------------------
                    // -- 2. snapshot the new canvas
                    SnapshotParameters sp = new SnapshotParameters();
                    sp.setFill(Color.web("#4b4b4b"));
                    WritableImage endImage = canvas.snapshot(sp, null);
                    // ------------------------------
                    // -- 3. Set pixels from endImage to result
                    result.getPixelWriter().setPixels(
                            0,
                            currentHeight,
                            (int) endImage.getWidth(),
                            (int) endImage.getHeight(),
                            endImage.getPixelReader(),
                            0,
                            0);
                    break;
                }
                case Row.TYPE_SPACER: {
                    break;
                }
                default: {
                    break;
                }
            }
            // -- add the row height to the current height and continue
            currentHeight += row.height + row.offsetY;
        }
        
        // ---------------------------------
        // -- 4. Draw Debug Info
        try{
            
            // -- Draw Debug Info
            int startY = 36;
            // Each debug pair is drawn on an 800 by 50 canvas and pasted flush with the right
            // edge, starting 36 px down and moving 60 px per entry, which leaves a 10 px gap
            // between entries.
            for (Pair<String, String> pair : this.debugData) {
                // Any exception in this loop, for instance a paste position outside the buffer,
                // stops the remaining entries but keeps the rows already drawn.
                Canvas canvas = new Canvas(800, 50);
                GraphicsContext gc = canvas.getGraphicsContext2D();
                // ------------------------------
                // -- Fill the background
                gc.setFill(Color.web("#2a2a2a"));
                gc.fillRect(0, 0, correctedWidht, 120);
                // -- Set font and write item
                gc.setFill(Color.web("#b4b4b4"));
                gc.setFont(new Font("Roboto", 48));
                gc.fillText(pair.getKey(), 10, 42);
    
                gc.setFill(Color.web("#ffffff"));
                gc.setFont(new Font("Roboto", 48));
                gc.fillText(pair.getValue(), 400, 42);
                // ------------------------------
                // -- 2. snapshot the new canvas
                SnapshotParameters sp = new SnapshotParameters();
                sp.setFill(Color.RED);
                WritableImage endImage = canvas.snapshot(sp, null);
                // ------------------------------
                // -- 3. Set pixels from endImage to result
                result.getPixelWriter().setPixels(
                        correctedWidht - 800,
                        startY,
                        (int) endImage.getWidth(),
                        (int) endImage.getHeight(),
                        endImage.getPixelReader(),
                        0,
                        0);
                startY += 60;
            }        
        } catch (Exception exc){
            // -- silently ignore if we fail to render the debug infos
        }

        // ---------------------------------
        // -- 5. RETURN FINAL IMAGE

        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).height = originalHeights[i];
        }
        return scaleImage(result, 0.25);
    }

    /**
     * One entry in the stack: type selects how item is cast and drawn, height is its vertical
     * slot, the offsets shift drawing, and x and y carry image size for centered rows.
     */
    class Row {
        /**
         * Codes compared in both render switches; a code neither switch handles draws nothing but
         * still advances by the row's height.
         */
        public static final int TYPE_TITLE = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_WRITABLE_IMAGE = 3;
        public static final int TYPE_CENTERED_IMAGE = 4;
        public static final int TYPE_SUB_TITLE = 5;
        public static final int TYPE_SPACER = 6;
        public static final int TYPE_DESCRIPTOR = 7;

        public int type;
        public Object item;
        public boolean includeForWidthCalculation;
        public int height;
        /**
         * x and y are set only by the six-argument constructor and stay 0 otherwise.
         */
        public int x;
        public int y;
        public int offsetX = 0;
        public int offsetY = 0;

        public Row(int type, Object item, int height, boolean includeForWidthCalculation) {
            this.type = type;
            this.item = item;
            this.height = height;
            this.includeForWidthCalculation = includeForWidthCalculation;
        }

        /**
         * Used for centered image rows, where x and y hold the image's width and height.
         */
        public Row(int type, Object item, int height, boolean includeForWidthCalculation, int x, int y) {
            this.type = type;
            this.item = item;
            this.height = height;
            this.includeForWidthCalculation = includeForWidthCalculation;
            this.x = x;
            this.y = y;
        }

        /**
         * Offsets default to 0, so rows without this call draw at the left edge and top of their
         * slot.
         */
        public void setOffset(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

    }

    /**
     * Snapshots a Pane without showing it. The view is wrapped in an HBox inside a VBox and its
     * combo boxes are restyled. The wrapper is attached to a scene so CSS and layout run, then
     * restyled again before the view is snapshotted and the wrapper cleared.
     */
    public static WritableImage renderPaneInMemory(Pane view) {
        SnapshotParameters sp = new SnapshotParameters();
        // The trailing 00 is zero alpha, so areas the view does not paint come out transparent.
        sp.setFill(Color.web("#2a2a2a00"));

        HBox test = new HBox();
        test.getChildren().add(view);

        VBox actionBox = new VBox();
        actionBox.getChildren().add(test);

        // Styling runs once before the scene exists and again after it is attached, so combo box
        // editors have the text fill once the scene's CSS has been applied too.
        setComboboxStyleText(actionBox);

        Tools.sleep(10);

        // -- Attaching the box to a scene lets CSS and layout be applied before the snapshot
        new Scene(actionBox, 2000, 500);

        Tools.sleep(10);

        setComboboxStyleText(actionBox);

        Tools.sleep(10);

        WritableImage result = view.snapshot(sp, null);
        // Clearing detaches the HBox from the VBox; the view itself remains a child of that HBox.
        actionBox.getChildren().clear();

        return result;
    }

    /**
     * Walks the node tree depth first: nested Panes are searched recursively, and each ComboBox
     * gets its editor text fill set, followed immediately by CSS and layout so the style is in
     * effect before a snapshot. A ComboBox is not a Pane, so nodes inside it are not searched.
     */
    private static void setComboboxStyleText(Pane pane) {
        if (pane.getChildren().size() > 0) {
            for (Node node : pane.getChildren()) {

                if (node instanceof Pane) {
                    setComboboxStyleText((Pane) node);
                }

                if (node instanceof ComboBox cb) {
                    cb.getEditor().setStyle("-fx-text-fill: #ffffff;");
                    cb.applyCss();
                    cb.layout();
                }

            }
        }
    }
}
