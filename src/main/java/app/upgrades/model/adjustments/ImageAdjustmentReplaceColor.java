/*
 * Replaces one of an image's most frequent colors with a user-picked color, as one configurable
 * image adjustment. apply counts every non-transparent color in either the current result or the
 * original, ranks the colors by frequency and picks the one at the stored 1-based index. It then
 * hands off to one of three per-pixel passes chosen by the stored method. The quick pass swaps
 * exact matches only, while the two blend passes also recolor pixels touching the target color,
 * mixing from the most frequent nearby color. getLine builds the editor row whose controls write
 * the four stored settings and notify the listener.
 */
package app.upgrades.model.adjustments;

import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentReplaceColor extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_REPLACE_COLOR";

    /**
     * Keys into the model's data store: the 1-based color rank, the replacement color as an ARGB
     * int, the pass selector (0 quick, 1 closest-neighbour blend, 2 percentage blend) and the
     * source choice (0 current result, 1 original).
     */
    private static final String KEY_INDEX = "kI";
    private static final String KEY_COLOR = "kC";
    private static final String KEY_METHOD = "kM";
    private static final String KEY_APPLY_ON = "kA";

    public ImageAdjustmentReplaceColor(OnImageAdjustmentListener listener) {
        this.listener = listener;
        this.type = TYPE;

        // Defaults select the most frequent color, the quick pass and the current result as
        // source.
        setData(KEY_INDEX, 1);
        setData(KEY_COLOR, 1);
        setData(KEY_METHOD, 0);
        setData(KEY_APPLY_ON, 0);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        // Snapshot taken before any write, so every pass reads unmodified pixels even though it
        // writes into img in place; untouched pixels are also restored from it.
        Image startImage = ImageUtils.copyImage(img);


        int color = (Integer) getData(KEY_COLOR);
        // The stored int is read as ARGB with its alpha bits kept, but only the RGB of the
        // converted color is used later, since every write takes its opacity from the source
        // pixel.
        Color tmpColor = new Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);
        int usingImage = (Integer) getData(KEY_APPLY_ON);

        // Histogram keyed by truncated 0–255 channels joined with dashes, e.g. a pixel of (1.0,
        // 0.5, 0.0) becomes "255-127-0"; opacity is not part of the key, so pixels that differ
        // only in alpha share a bucket.
        HashMap<String, Integer> rankedColor = new HashMap<>();
        // Dimensions come from the original, so both sources and img must be at least this size.
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                javafx.scene.paint.Color c = null;
                if (usingImage == 0) {
                    // Source 0 reads the snapshot of the current result; any other value reads the
                    // original.
                    c = startImage.getPixelReader().getColor(x, y);
                } else {
                    c = original.getPixelReader().getColor(x, y);
                }

                double trans = c.getOpacity();
                // Pixels at or below this opacity are not counted, so fully transparent areas
                // never rank as a color.
                if (trans > 0.001) {
                    String colorCode = ((int) (c.getRed() * 255)) + "-" + ((int) (c.getGreen() * 255)) + "-" + ((int) (c.getBlue() * 255));
                    Integer currentCount = rankedColor.get(colorCode);
                    if (currentCount == null) {
                        rankedColor.put(colorCode, 1);
                    } else {
                        rankedColor.put(colorCode, currentCount + 1);
                    }
                }
            }
        }

        Set<Map.Entry<String, Integer> > entries = rankedColor.entrySet();
        Comparator<Entry<String, Integer> > valueComparator = new Comparator<Entry<String, Integer> >() {
            @Override
            public int compare(Entry<String, Integer> e1, Entry<String, Integer> e2) {
                // The reversed comparison sorts by descending count; colors with equal counts keep
                // the HashMap's iteration order, so their relative rank is not fixed.
                return e2.getValue().compareTo(e1.getValue());
            }
        };

        List<Entry<String, Integer> > listOfEntries = new ArrayList<Entry<String, Integer> >(entries);
        Collections.sort(listOfEntries, valueComparator);
        int indx = (Integer) getData(KEY_INDEX);
        // The index is 1-based: with 3 distinct colors, index 3 maps to element 2, while index 4
        // stops here and leaves img as it was.
        if (listOfEntries.size() <= indx - 1) {
            Logger.get().logError("Icon Editor", "Could not find color with index " + indx + ". Not enough colors in image...");
            return;
        }
        String codeColorReplaced = listOfEntries.get(indx - 1).getKey();
        javafx.scene.paint.Color replaceColor = null;
        // The key is turned back into a color by splitting on dashes; keys are only built from
        // three ints in 0–255, so this yields three parts that Color.rgb accepts.
        String[] colorParts = codeColorReplaced.split("-");


        if (colorParts.length == 3) {
            try {
                int red = Integer.parseInt(colorParts[0]);
                int green = Integer.parseInt(colorParts[1]);
                int blue = Integer.parseInt(colorParts[2]);
                replaceColor = javafx.scene.paint.Color.rgb(red, green, blue);
            } catch (Exception e) {
                Logger.get().logError("Icon Editor", "Could not parse color code. Color parsing failed...");
                return;
            }
            if (replaceColor != null) {
                int method = (Integer) getData(KEY_METHOD);
                // Any method value other than 1 or 2 falls through to the quick pass, the same
                // fallback getMethodPair shows in the editor.
                switch (method) {
                    case 1:
                        applyMethodComplexBlend(img, w, h, replaceColor, value, startImage, original, rankedColor, usingImage);
                        break;
                    case 2:
                        applyMethodComplexBlendPercentage(img, w, h, replaceColor, value, startImage, original, rankedColor, usingImage);
                        break;
                    default:
                        applyMethodQuick(img, w, h, replaceColor, value, startImage, original, usingImage);
                        break;
                }
            } else {
                Logger.get().logError("Icon Editor", "Could not replace color as the color could not be created from the list of colors in the image...");
            }

        } else {
            Logger.get().logError("Icon Editor", "Could not find color with index " + indx + ". Color parsing failed...");
        }
    }

    /**
     * Percentage blend pass: exact matches get the new color, pixels with an exact match among
     * their eight neighbours get a color from getInterpolatedColor, and all others are copied back
     * from the snapshot. Fully transparent pixels are skipped entirely, so img keeps whatever it
     * already held there. The neighbour test and the interpolation always read the original image,
     * even when the source is the current result.
     */
    private void applyMethodComplexBlendPercentage(WritableImage img, int w, int h, javafx.scene.paint.Color replaceColor, javafx.scene.paint.Color newColor, Image startImage, Image original, HashMap<String, Integer> rankedColors, int usingImage) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                javafx.scene.paint.Color c = null;
                if (usingImage == 0) {
                    c = startImage.getPixelReader().getColor(x, y);
                } else {
                    c = original.getPixelReader().getColor(x, y);
                }

                double trans = c.getOpacity();
                if (trans < 0.001) {
                    continue;
                }


                if (isSameColor(c, replaceColor)) {
                    // Keeps the source pixel's opacity and drops the new color's own alpha.
                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (newColor.getRed() * 255), (int) (newColor.getGreen() * 255), (int) (newColor.getBlue() * 255), trans));
                } else if (isPixelAdjacentColor(x, y, replaceColor, original)) {
                    //check surrounding pixels for colors
                    javafx.scene.paint.Color otherC = getInterpolatedColor(x, y, c, replaceColor, newColor, original, rankedColors);

                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (otherC.getRed() * 255), (int) (otherC.getGreen() * 255), (int) (otherC.getBlue() * 255), trans));
                } else {
                    // Pixels away from the target color are restored from the snapshot, whichever
                    // source was used for the tests.
                    img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
                }
            }
        }
    }

    /**
     * Looks up to five pixels left, right, up and down (not diagonally) in the original for the
     * neighbour whose color is most frequent in the histogram, excluding the target color and the
     * pixel itself. Only a strictly higher count replaces the current pick, so among equal counts
     * the first one checked wins, scanning from offset -5 to +5 with the horizontal pixel before
     * the vertical one at each step. If no neighbour scores above zero, the plain new color is
     * returned with the pixel's opacity and a trace is printed to standard error.
     */
    private javafx.scene.paint.Color getInterpolatedColor(int x, int y, javafx.scene.paint.Color currentColor, javafx.scene.paint.Color originalReplaceColor, javafx.scene.paint.Color newColor, Image original, HashMap<String, Integer> rankedColor) {
        int currentHigh = 0;
        javafx.scene.paint.Color otherColor = null;

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        // Offsets run from -5 to +5; offset 0 is excluded by the inequality checks inside.
        for (int i = 0; i < 11; i++) {
            int offset = i - 5;

            if (x + offset < w
                    && x + offset > -1) {

                javafx.scene.paint.Color c = original.getPixelReader().getColor(x + offset, y);

                if (x + offset != x && !isSameColor(c, originalReplaceColor)) {
                    String colorCode = ((int) (c.getRed() * 255)) + "-" + ((int) (c.getGreen() * 255)) + "-" + ((int) (c.getBlue() * 255));
                    int tmpCount = rankedColor.getOrDefault(colorCode, 0);
                    if (tmpCount > currentHigh) {
                        otherColor = c;
                        currentHigh = tmpCount;
                    }

                }
            }
            if (y + offset < h
                    && y + offset > -1) {
                javafx.scene.paint.Color c = original.getPixelReader().getColor(x, y + offset);
                if (y + offset != y && !isSameColor(c, originalReplaceColor)) {
                    String colorCode = ((int) (c.getRed() * 255)) + "-" + ((int) (c.getGreen() * 255)) + "-" + ((int) (c.getBlue() * 255));
                    int tmpCount = rankedColor.getOrDefault(colorCode, 0);
                    if (tmpCount > currentHigh) {
                        otherColor = c;
                        currentHigh = tmpCount;
                    }

                }
            }
        }

        if (otherColor == null) {
            System.err.println("*** Start Record ***");
            System.err.println("x: " + x);
            System.err.println("y: " + y);
            System.err.println("*********");
            System.err.println("Current Color: " + currentColor.toString());
            System.err.println("Original Color: " + originalReplaceColor.toString());
            System.err.println("New Color: " + newColor.toString());
            System.err.println("Other Color: " + "null");
            System.err.println("*** End Record ***");
            return javafx.scene.paint.Color.rgb((int) (newColor.getRed() * 255), (int) (newColor.getGreen() * 255), (int) (newColor.getBlue() * 255), currentColor.getOpacity());
        }
        // The chosen neighbour acts as a fixed anchor: the pixel's position between the anchor and
        // the target color is carried over to the range between the anchor and the new color.
        return sameDifference(currentColor, originalReplaceColor, newColor, otherColor);

    }

    /**
     * Applies the channel mapping to red, green and blue separately and keeps the current pixel's
     * opacity.
     */
    private javafx.scene.paint.Color sameDifference(javafx.scene.paint.Color currentColor, javafx.scene.paint.Color originalReplaceColor, javafx.scene.paint.Color newColor, javafx.scene.paint.Color otherColor) {
        int newRed = calculateNewColorCHannel(currentColor.getRed(), originalReplaceColor.getRed(), newColor.getRed(), otherColor.getRed());
        int newGreen = calculateNewColorCHannel(currentColor.getGreen(), originalReplaceColor.getGreen(), newColor.getGreen(), otherColor.getGreen());
        int newBlue = calculateNewColorCHannel(currentColor.getBlue(), originalReplaceColor.getBlue(), newColor.getBlue(), otherColor.getBlue());

        return javafx.scene.paint.Color.rgb(newRed, newGreen, newBlue, currentColor.getOpacity());
    }

    /**
     * Maps one channel linearly. The current value's fraction of the way from the other color to
     * the target color is laid off the same fraction of the way from the other color to the new
     * color. Example: other 0.2, target 0.6, new 1.0, current 0.4 gives fraction 0.2/0.4 = 0.5 and
     * result 0.2 + 0.5 × 0.8 = 0.6, returned as 153. Results above 1 clamp to 255 and results
     * below 0 clamp to 0.
     */
    private int calculateNewColorCHannel(double currentChannelColor, double originalChannelColor, double newChannelColor, double otherChannelColor) {
        double rangeOld = originalChannelColor - otherChannelColor;
        double rangeNew = newChannelColor - otherChannelColor;

        double currentRange = currentChannelColor - otherChannelColor;

        double percentage = currentRange / rangeOld;

        double channelResult = rangeOld == 0 ? currentChannelColor + rangeNew : otherChannelColor + (percentage * rangeNew);

        if (channelResult > 1) {
            String wtf = "What the f?";
            return 255;
        }
        if (channelResult < 0) {
            String wtf = "What the f?";
            return 0;
        }

        // Truncates rather than rounds, e.g. 0.999 becomes 254.
        return (int) (channelResult * 255);
    }

    /**
     * Closest-neighbour blend pass with the same three-way split as the percentage pass, but edge
     * pixels take a mix from getColorEstimate based on distances rather than on the pixel's own
     * shade. Transparent pixels are skipped, and neighbour lookups use the original image.
     */
    private void applyMethodComplexBlend(WritableImage img, int w, int h, javafx.scene.paint.Color replaceColor, javafx.scene.paint.Color value, Image startImage, Image original, HashMap<String, Integer> rankedColor, int usingImage) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                javafx.scene.paint.Color c = null;
                if (usingImage == 0) {
                    c = startImage.getPixelReader().getColor(x, y);
                } else {
                    c = original.getPixelReader().getColor(x, y);
                }
                double trans = c.getOpacity();
                if (trans < 0.001) {
                    continue;
                }


                if (isSameColor(c, replaceColor)) {
                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (value.getRed() * 255), (int) (value.getGreen() * 255), (int) (value.getBlue() * 255), trans));
                } else if (isPixelAdjacentColor(x, y, replaceColor, original)) {
                    //check surrounding pixels for colors
                    javafx.scene.paint.Color otherC = getColorEstimate(x, y, replaceColor, original, rankedColor, value);

                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (otherC.getRed() * 255), (int) (otherC.getGreen() * 255), (int) (otherC.getBlue() * 255), trans));
                } else {
                    img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
                }
            }
        }
    }


    /**
     * Scans the same cross of up to five pixels each way in the original. It tracks the nearest
     * offset that holds the target color and, separately for each axis, the offset of the most
     * frequent other color. The value 100 marks "not found", since it lies beyond any real offset
     * of at most 5. A strictly higher count switches the chosen color and resets that axis's
     * offset; an equal count only moves the offset closer without changing the color.
     */
    private javafx.scene.paint.Color getColorEstimate(int x, int y, javafx.scene.paint.Color replaceColor, Image original, HashMap<String, Integer> rankedColor, javafx.scene.paint.Color newColor) {
        javafx.scene.paint.Color resultColor = null;

        int currentHigh = 0;
        int offsetReplaceColor = 100;
        int offsetOtherColorHorizontal = 100;
        int offsetOtherColorVertical = 100;
        int offsetOtherColor = 100;

        int w = (int) original.getWidth();
        int h = (int) original.getHeight();

        for (int i = 0; i < 11; i++) {
            int offset = i - 5;
            javafx.scene.paint.Color c = null;

            if (x + offset != x && x + offset > -1 && x + offset < w) {
                c = original.getPixelReader().getColor(x + offset, y);
                if (isSameColor(c, replaceColor)) {
                    if (Math.abs(offset) < Math.abs(offsetReplaceColor)) {
                        offsetReplaceColor = offset;
                    }
                } else {
                    String colorCode = ((int) (c.getRed() * 255)) + "-" + ((int) (c.getGreen() * 255)) + "-" + ((int) (c.getBlue() * 255));
                    int tmpCount = rankedColor.getOrDefault(colorCode, 0);
                    if (tmpCount == currentHigh) {
                        if (Math.abs(offset) < Math.abs(offsetOtherColorHorizontal)) {
                            offsetOtherColorHorizontal = offset;
                        }
                    } else if (tmpCount > currentHigh) {
                        resultColor = c;
                        currentHigh = tmpCount;
                        offsetOtherColorHorizontal = offset;
                    }
                }
            }

            if (y + offset != y && y + offset > -1 && y + offset < h) {
                c = original.getPixelReader().getColor(x, y + offset);
                if (isSameColor(c, replaceColor)) {
                    if (Math.abs(offset) < Math.abs(offsetReplaceColor)) {
                        offsetReplaceColor = offset;
                    }
                } else {
                    String colorCode = ((int) (c.getRed() * 255)) + "-" + ((int) (c.getGreen() * 255)) + "-" + ((int) (c.getBlue() * 255));
                    int tmpCount = rankedColor.getOrDefault(colorCode, 0);
                    if (tmpCount == currentHigh) {
                        if (Math.abs(offset) < Math.abs(offsetOtherColorVertical)) {
                            offsetOtherColorVertical = offset;
                        }
                    } else if (tmpCount > currentHigh) {
                        resultColor = c;
                        currentHigh = tmpCount;
                        offsetOtherColorVertical = offset;
                    }
                }
            }
        }

        if (resultColor == null) {
            return newColor;
        }

        // Takes the farther of the two axis offsets; an axis still holding the 100 marker is
        // ignored when the other axis found a color.
        if (offsetOtherColorVertical == 100) {
            offsetOtherColor = Math.abs(offsetOtherColorHorizontal);
        } else if (offsetOtherColorHorizontal == 100) {
            offsetOtherColor = Math.abs(offsetOtherColorVertical);
        } else {
            offsetOtherColor = Math.max(Math.abs(offsetOtherColorVertical), Math.abs(offsetOtherColorHorizontal));
        }

        int distanceToOther = Math.abs(offsetOtherColor);
        int distanceToReplace = Math.abs(offsetReplaceColor);

        int total = distanceToOther + distanceToReplace;

        // The new color's share grows as the target color lies closer than the other color: target
        // at distance 1 and other at distance 2 give 2/3 new color and 1/3 other.
        double percentageReplaceColor = ((double) distanceToOther) / ((double) total);

        // Fixed shares apply when a side was not found; without any other color the new color
        // was already returned above.
        if (distanceToReplace == 100) {
            percentageReplaceColor = 0.25;
        }
        if (distanceToOther == 100) {
            percentageReplaceColor = 0.75;
        }

        return blend(newColor, resultColor, percentageReplaceColor);
    }


    /**
     * Linear mix per channel, with the weight applied to color1 and the remainder to color2; the
     * result is fully opaque, and callers reapply the pixel's own opacity.
     */
    private javafx.scene.paint.Color blend(javafx.scene.paint.Color color1, javafx.scene.paint.Color color2, double percentageColor1) {
        double red = color1.getRed() * percentageColor1 + (color2.getRed() * (1 - percentageColor1));
        double green = color1.getGreen() * percentageColor1 + (color2.getGreen() * (1 - percentageColor1));
        double blue = color1.getBlue() * percentageColor1 + (color2.getBlue() * (1 - percentageColor1));
        return javafx.scene.paint.Color.rgb((int) (red * 255), (int) (green * 255), (int) (blue * 255));
    }

    /**
     * Checks the 3×3 block around the pixel, skipping the centre and anything past the image
     * edges. It reports whether any of up to eight neighbours in the original is the target color.
     */
    private boolean isPixelAdjacentColor(int x, int y, javafx.scene.paint.Color replaceColor, Image original) {
        final int RANGE = 3;
        final int RANGE_OFFSET = 1;
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();
        for (int i = 0; i < RANGE; i++) {
            for (int j = 0; j < RANGE; j++) {
                int pixelX = x - RANGE_OFFSET + i;
                int pixelY = y - RANGE_OFFSET + j;

                if (pixelX == x && pixelY == y) {
                    continue;
                }

                if (pixelX < 0 || pixelX >= w) {
                    continue;
                }
                if (pixelY < 0 || pixelY >= h) {
                    continue;
                }

                javafx.scene.paint.Color c = original.getPixelReader().getColor(pixelX, pixelY);

                if (isSameColor(c, replaceColor)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares channels after truncating them to 0–255 integers and ignores opacity, so it matches
     * the histogram's bucketing.
     */
    private boolean isSameColor(javafx.scene.paint.Color color1, javafx.scene.paint.Color color2) {
        int red1 = (int) (color1.getRed() * 255);
        int green1 = (int) (color1.getGreen() * 255);
        int blue1 = (int) (color1.getBlue() * 255);

        int red2 = (int) (color2.getRed() * 255);
        int green2 = (int) (color2.getGreen() * 255);
        int blue2 = (int) (color2.getBlue() * 255);

        boolean isSame = (red1 == red2 && green1 == green2 && blue1 == blue2);

        return isSame;
    }

    /**
     * Quick pass: replaces pixels whose channels equal the target's exactly as doubles, without
     * the 0–255 truncation that isSameColor uses. Unlike the blend passes it does not skip
     * transparent pixels, so every pixel of img is written.
     */
    private void applyMethodQuick(WritableImage img, int w, int h, javafx.scene.paint.Color replaceColor, javafx.scene.paint.Color value, Image startImage, Image original, int usingImage) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                javafx.scene.paint.Color c = null;
                if (usingImage == 0) {
                    c = startImage.getPixelReader().getColor(x, y);
                } else {
                    c = original.getPixelReader().getColor(x, y);
                }
                double trans = c.getOpacity();
                if (c.getRed() == replaceColor.getRed() && c.getBlue() == replaceColor.getBlue() && c.getGreen() == replaceColor.getGreen()) {
                    img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (value.getRed() * 255), (int) (value.getGreen() * 255), (int) (value.getBlue() * 255), trans));
                } else {
                    // Non-matches are restored from the snapshot even when the match test read the
                    // original, so the output is the current result with only matching pixels
                    // changed.
                    img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
                }
            }
        }
    }

    /**
     * Builds the editor controls: a rank list, the color picker and the method list, then the
     * source list on a new row. Each control writes its setting back and calls the listener if one
     * was given.
     */
    @Override
    public VBox getLine() {
        ArrayList<IntStringPair> timeOptions = new ArrayList<>();

        // Offers ranks 1 to 9 only, although apply works with any stored index.
        for (int i = 1; i < 10; i++) {
            timeOptions.add(new IntStringPair(i, "" + i));
        }


        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(2);
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentReplaceColor.replace_color_prefix"), true);

        container.addList(ImageAdjustmentLineCreator.SECTION_MIDDLE, IntStringPair.class, new IntStringPair((Integer) getData(KEY_INDEX), "" + (Integer) getData(KEY_INDEX)), timeOptions, (newValue) -> {
            setData(KEY_INDEX, ((IntStringPair) newValue).getKey());
            if (listener != null) listener.onChanged();
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, "->", true);

        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer) getData(KEY_COLOR), (newValue) -> {
            setData(KEY_COLOR, newValue);
            if (listener != null) listener.onChanged();
        });

        container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, Messages.getString("ImageAdjustmentReplaceColor.prefix_using_method"), true);

        ArrayList<IntStringPair> replaceMethods = new ArrayList<>();
        replaceMethods.add(new IntStringPair(0, Messages.getString("ImageAdjustmentReplaceColor.method_quick")));
        replaceMethods.add(new IntStringPair(1, Messages.getString("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour")));
        replaceMethods.add(new IntStringPair(2, Messages.getString("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture")));


        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class, getMethodPair((Integer) getData(KEY_METHOD)), replaceMethods, (newValue) -> {
            setData(KEY_METHOD, ((IntStringPair) newValue).getKey());
            if (listener != null) listener.onChanged();
        });

        container.useNextRowFromNow();
        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("IconEdit.using_as_source"), false);
        ArrayList<IntStringPair> items = new ArrayList<>();
        items.add(new IntStringPair(0, Messages.getString("IconEdit.apply_option_on_current_image_result")));
        items.add(new IntStringPair(1, Messages.getString("IconEdit.apply_option_on_original_image")));

        container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class, getApplyOnPair((Integer) getData(KEY_APPLY_ON)), items, (newValue) -> {
            setData(KEY_APPLY_ON, ((IntStringPair) newValue).getKey());
            if (listener != null) listener.onChanged();
        });


        return container;
    }

    /**
     * Rebuilds the list entry for the stored method so the list shows the current value; unknown
     * values show as the quick method, the same pass apply runs for them.
     */
    private IntStringPair getMethodPair(int i) {
        if (i == 1) {
            return new IntStringPair(1, Messages.getString("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour"));
        } else if (i == 2) {
            return new IntStringPair(2, Messages.getString("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture"));
        }
        return new IntStringPair(0, Messages.getString("ImageAdjustmentReplaceColor.method_quick"));
    }

    /**
     * Any value other than 0 shows as the original image, matching apply, which reads the original
     * for every non-zero setting.
     */
    private IntStringPair getApplyOnPair(int i) {
        if (i == 0) {
            return new IntStringPair(0, Messages.getString("IconEdit.apply_option_on_current_image_result"));
        }
        return new IntStringPair(1, Messages.getString("IconEdit.apply_option_on_original_image"));
    }
}
