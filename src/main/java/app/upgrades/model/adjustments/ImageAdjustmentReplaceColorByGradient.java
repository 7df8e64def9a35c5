/*
 * Recolors the pixels of one chosen color with a gradient between two picked colors, then writes
 * the result into the given image. apply counts every visible RGB color in the source image and
 * picks the N-th most used one. It finds the bounding box of that color's pixels and hands off to
 * one of three per-pixel methods, which read the gradient through getGradientColor. prepare and
 * the bounding-box fields are state shared by those methods, so they must be set inside apply
 * before any method runs. getLine builds the settings rows; each callback stores its value in the
 * data map and notifies the listener.
 */
package app.upgrades.model.adjustments;

import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageAdjustmentReplaceColorByGradient extends ImageAdjustmentModel {

	/**
	 * Stored in the inherited type field by the constructor, identifying which adjustment this
	 * model is.
	 */
	public static final String TYPE = "IMAGE_ADJUSTMENT_COLOR_REPLACE_WITH_GRADIENT"; //$NON-NLS-1$

	/**
	 * index of color
	 */
	private static final String KEY_INDEX = "kI";
	
	/**
	 * color
	 */
	private static final String KEY_COLOR = "kC";
	
	/**
	 * second color
	 */
	private static final String KEY_COLOR2 = "kC2";

	/**
	 * method
	 */
	private static final String KEY_METHOD = "kM";

	/**
	 * apply source
	 */
	private static final String KEY_APPLY_ON = "kA";
	
	/**
	 * type
	 */
	private static final String KEY_TYPE = "kT";
	
	/**
	 * Filled by prepare from the stored packed color ints; they stay null until apply has run
	 * once.
	 */
	private Color gradientStartColor = null;
	private Color gradientEndColor = null;
	/**
	 * 1 is vertical, 2 horizontal and 3 diagonal, matching the options in getLine; any other value
	 * falls to the vertical branch in getGradientColor.
	 */
	private int gradientType = 1;
	/**
	 * Bounding box of the replaced color, reset at every apply: the upper bound starts at -1 and
	 * the lower at 100000, so the first matching pixel sets both, and the upper bound keeps the
	 * largest coordinate and the lower the smallest.
	 */
	private int currentIndexColorUpperBoundPixelY = -1;
	private int currentIndexColorLowerBoundPixelY = 100000;
	private int currentIndexColorUpperBoundPixelX = -1;
	private int currentIndexColorLowerBoundPixelX = 100000;
	
	/**
	 * Defaults select the most used color (index 1), the quick method, the current result as
	 * source, and a vertical gradient; both colors start as the int 1.
	 */
	public ImageAdjustmentReplaceColorByGradient(OnImageAdjustmentListener listener) {
		this.listener = listener;
		this.type = TYPE;
		setData(KEY_INDEX, 1);
		setData(KEY_COLOR, 1);
		setData(KEY_COLOR2, 1);
		setData(KEY_METHOD, 0);
		setData(KEY_APPLY_ON, 0);
		setData(KEY_TYPE, 1);
	}

	/**
	 * KEY_COLOR2 becomes the gradient start (percentage 0) and KEY_COLOR the end (percentage 1);
	 * the ints are read as packed ARGB because the AWT constructor is given hasalpha true.
	 */
	private void prepare() {
		int color = (int)getData(KEY_COLOR2);
		//get AWT Color
		java.awt.Color tmpColor = new java.awt.Color(color, true);
		this.gradientStartColor = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);
		color = (int)getData(KEY_COLOR);
		tmpColor = new java.awt.Color(color, true);
		this.gradientEndColor = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);
		this.gradientType = (int)getData(KEY_TYPE);
	}
	
	/**
	 * The position inside the bounding box becomes a fraction. Vertical example: lower y 10, upper
	 * y 30, pixel y 20 gives (20-10)/(30-10) = 0.5, a halfway blend. Diagonal averages both axes:
	 * x fraction 0.0 and y fraction 1.0 give 0.5.
	 */
	private Color getGradientColor(int x, int y) {
		double percentage = 1.0;
		switch(this.gradientType) {
		case 2:
			//horizontal
			percentage = (double)(x-this.currentIndexColorLowerBoundPixelX)/(this.currentIndexColorUpperBoundPixelX-this.currentIndexColorLowerBoundPixelX);
			break;
		case 3:
			//diagonal, using height and width, using 50% each
			double percentage1 = (double)(x-this.currentIndexColorLowerBoundPixelX)/(this.currentIndexColorUpperBoundPixelX-this.currentIndexColorLowerBoundPixelX);
			double percentage2 = (double)(y-this.currentIndexColorLowerBoundPixelY)/(this.currentIndexColorUpperBoundPixelY-this.currentIndexColorLowerBoundPixelY);
			// a box of zero width or height has no fraction on that axis, so the other axis is used alone
			if (Double.isNaN(percentage1)) {
				percentage1 = percentage2;
			}
			if (Double.isNaN(percentage2)) {
				percentage2 = percentage1;
			}
			percentage = (percentage1 + percentage2) * 0.5;
			break;
		default:
			//vertical
			percentage = (double)(y-this.currentIndexColorLowerBoundPixelY)/(this.currentIndexColorUpperBoundPixelY-this.currentIndexColorLowerBoundPixelY);
			break;
		}
		// The clamp to 0..1 matters for neighbour pixels that lie outside the box, such as edge
		// pixels in the percentage method; they get the exact start or end color.
		if (Double.isNaN(percentage)) {
			//no extent along the gradient axis, so the box's one row or column gets fraction 0
			percentage = 0;
		}
		return ColorUtil.blend(this.gradientStartColor, this.gradientEndColor, Math.min(Math.max(percentage, 0), 1));
	}
	
	@Override
	public void apply(WritableImage img, Image original) {
		// prepare must run first so the gradient colors and type match the current settings before
		// any pixel is recolored.
		prepare();
		// Reads go to this copy, so the pixels written into img during the loops never change what
		// later pixels read as the current result.
		Image startImage = ImageUtils.copyImage(img);
		int color = (int)getData(KEY_COLOR);
		//get AWT Color
		java.awt.Color tmpColor = new java.awt.Color(color, true);
		Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);
		// 0 reads the copy of the current result and any other value reads the original, both here
		// and in each method.
		int usingImage = (int)getData(KEY_APPLY_ON);
		
		//get color mappings
		HashMap<String, Integer> rankedColor = new HashMap<String, Integer>();
		
		int w = (int)original.getWidth();
		int h = (int)original.getHeight();
		
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				Color c = null;
				if (usingImage == 0) {
					c = startImage.getPixelReader().getColor(x, y);
				} else {
					c = original.getPixelReader().getColor(x, y);
				}
				
				//get transparency color
				double trans = c.getOpacity();
				// Pixels at or below this opacity are not counted, so invisible pixels cannot
				// become the most used color.
				if (trans > 0.001) { //kind of random, but seems to be the lower bound -> in this case better to "ignore" the resolution
					//valid color, so process untouched
					String colorCode = ((int)(c.getRed() * 255)) + "-" + ((int)(c.getGreen() * 255)) + "-" + ((int)(c.getBlue() * 255));
					Integer currentCount = rankedColor.get(colorCode);
					if (currentCount == null) {
						rankedColor.put(colorCode, 1);
					} else {
						rankedColor.put(colorCode, currentCount+1);
					}

				}
			}
		}
		
		//sort with highest count on top
		Set<Map.Entry<String, Integer>> entries = rankedColor.entrySet();
		 
		// Sort method needs a List, so let's first convert Set to List in Java
		Comparator<Map.Entry<String, Integer>> valueComparator = new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
				return e2.getValue().compareTo(e1.getValue());
			}
		};
		List<Map.Entry<String, Integer>> listOfEntries = new ArrayList<Map.Entry<String, Integer>>(entries);
	    Collections.sort(listOfEntries, valueComparator);

	    //index of the color to replace, ranked by usage
		int indx = (int) this.getData(KEY_INDEX);

		// Example: index 3 with only two counted colors gives 2 <= 2, so an error is logged and
		// img is left as it was.
		if (listOfEntries.size() <= indx - 1) {
			Logger.get().logError("Icon Editor",
					"Could not find color with index " + indx + ". Not enough colors in image...");
			return;
		}

		String codeColorReplaced = listOfEntries.get(indx-1).getKey();
		Color replaceColor = null;
		// Turns the key back into a Color so that isSameColor can compare truncated channels
		// against it.
		String[] colorParts = codeColorReplaced.split("-");
		if (colorParts.length == 3) {
			try {
				int red = Integer.parseInt(colorParts[0]);
				int green = Integer.parseInt(colorParts[1]);
				int blue = Integer.parseInt(colorParts[2]);
				replaceColor = Color.rgb(red, green, blue);
			} catch (Exception e) {
				Logger.get().logError("Icon Editor",
						"Could not parse color code. Color parsing failed...");
				return;
			}
		} else {
			Logger.get().logError("Icon Editor",
					"Could not find color with index " + indx + ". Color parsing failed...");
			return;
		}

		// The fields outlive a call, so they are reset before every scan.
		this.currentIndexColorUpperBoundPixelY = -1;
		this.currentIndexColorLowerBoundPixelY = 100000;
		this.currentIndexColorUpperBoundPixelX = -1;
		this.currentIndexColorLowerBoundPixelX = 100000;
		
		// The box covers every pixel of the chosen RGB in the same source. Opacity is ignored
		// here, so nearly transparent pixels of that RGB also widen the box, although they were
		// not counted.
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				Color c = null;
				if (usingImage == 0) {
					c = startImage.getPixelReader().getColor(x, y);
				} else {
					c = original.getPixelReader().getColor(x, y);
				}

				if (this.isSameColor(c, replaceColor)) {
					//check on y bounds if set
					if (y > this.currentIndexColorUpperBoundPixelY) {
						this.currentIndexColorUpperBoundPixelY = y;
					}
					if (y < this.currentIndexColorLowerBoundPixelY) {
						this.currentIndexColorLowerBoundPixelY = y;
					}
					//check on x bounds if set
					if (x > this.currentIndexColorUpperBoundPixelX) {
						this.currentIndexColorUpperBoundPixelX = x;
					}
					if (x < this.currentIndexColorLowerBoundPixelX) {
						this.currentIndexColorLowerBoundPixelX = x;
					}
				}
			}
		}

		// Method 1 fills with the single KEY_COLOR value, method 2 uses the gradient plus
		// interpolated edges, and any other value uses the quick gradient.
		if (replaceColor != null) {
			int method = (int)getData(KEY_METHOD);
			switch(method) {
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
		}  else {
			Logger.get().logError("Icon Editor",
					"Could not replace color as the color could not be created from the list of colors in the image...");
			return;
		}
	}

	/**
	 * Nearly transparent pixels are not written at all, so img keeps whatever it held there.
	 * Matching pixels get the gradient color. Non-matching pixels that touch the color in the
	 * original get a value interpolated from their neighbours. All other pixels are copied from
	 * startImage. Adjacency is always tested on the original, even when the source is the current
	 * result.
	 */
	private void applyMethodComplexBlendPercentage(WritableImage img, int w, int h, Color replaceColor, Color newColor, Image startImage, Image original, HashMap<String, Integer> rankedColors, int usingImage) {
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				Color c = null;
				if (usingImage == 0) {
					c = startImage.getPixelReader().getColor(x, y);
				} else {
					c = original.getPixelReader().getColor(x, y);
				}
				
				//get transparency color
				double trans = c.getOpacity();
				if (trans < 0.001) {
					//very transparent pixel, so just leave it untouched
				} else if (this.isSameColor(c, replaceColor)) {
					//get gradient color
					Color tmpC = getGradientColor(x, y);
					// Only RGB comes from the gradient; opacity is taken from the source pixel, so
					// anti-aliased alpha is kept.
					img.getPixelWriter().setColor(x, y, Color.rgb(((int)(tmpC.getRed() * 255)),((int)(tmpC.getGreen() * 255)),((int)(tmpC.getBlue() * 255)), trans));
				} else {
					if (this.isPixelAdjacentColor(x, y, replaceColor, original)) {
						Color tmpC = getGradientColor(x, y);
						Color otherC = getInterpolatedColor(x, y, c, replaceColor, tmpC, original, rankedColors);
						img.getPixelWriter().setColor(x, y, Color.rgb(((int)(otherC.getRed() * 255)),((int)(otherC.getGreen() * 255)),((int)(otherC.getBlue() * 255)), trans));
					} else {
						img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
					}
				}
			}
		}
	}

	/**
	 * gets the interpolated color as a percentage and returns the result, so current pixel minus original color is this 
	 * percentage away from the other color in the range of newColor and otherColor 
	 * @param x
	 * @param y
	 * @param currentColor
	 * @param originalReplaceColor
	 * @param newColor
	 * @param original
	 * @param rankedColor
	 * @return
	 */
	private Color getInterpolatedColor(int x, int y, Color currentColor, Color originalReplaceColor, Color newColor, Image original, HashMap<String, Integer> rankedColor) {
		// Looks up to five pixels left, right, up and down in the original. It skips pixels of the
		// replaced color and keeps the neighbour whose color has the highest count. Because the
		// test is a strict >, a tie keeps the one found first, and scanning starts at offset -5,
		// so farther left or upper pixels win ties. The chosen color is then mapped by
		// sameDifference.
		int currentHigh = 0;
		Color otherColor = null;
		int offset = 0;
		int w = (int)original.getWidth();
		int h = (int)original.getHeight();
		for (int i = 0; i < 11; i++) {
			offset = i - 5;
			//check x
			if (x+offset < w && x+offset > -1) {
				Color c = original.getPixelReader().getColor(x+offset, y);
				if (x+offset != x) { //ignore same pixel
					if (!this.isSameColor(c, originalReplaceColor)) {
						String colorCode = ((int)(c.getRed() * 255)) + "-" + ((int)(c.getGreen() * 255)) + "-" + ((int)(c.getBlue() * 255));
						int tmpCount = rankedColor.getOrDefault(colorCode.toString(), 0);
						if (tmpCount > currentHigh) { //same as current, ignore. better to pick on closest color
							otherColor = c;
							currentHigh = tmpCount;
						}
					}
				}
			}
			//check y
			if (y+offset < h && y+offset > -1) {
				Color c = original.getPixelReader().getColor(x, y+offset);
				if (y+offset != y) { //ignore same pixel
					if (!this.isSameColor(c, originalReplaceColor)) {
						String colorCode = ((int)(c.getRed() * 255)) + "-" + ((int)(c.getGreen() * 255)) + "-" + ((int)(c.getBlue() * 255));
						int tmpCount = rankedColor.getOrDefault(colorCode.toString(), 0);
						if (tmpCount > currentHigh) { //same as current, ignore. better to pick on closest color
							otherColor = c;
							currentHigh = tmpCount;
						}
					}
				}
			}
		}
		
		// This happens when every neighbour is the replaced color or has a color with count 0, for
		// example one that was too transparent to be counted or that appears only in the other
		// image. The details go to stderr and the gradient color is returned with the current
		// pixel's opacity.
		if (otherColor == null) {
			//some error happened... just "return" the new color
			System.err.println("*** Start Record ***");
			System.err.println("x: " + x);
			System.err.println("y: " + y);
			System.err.println("*********");
			System.err.println("Current Color: " + currentColor.toString());
			System.err.println("Original Color: " + originalReplaceColor.toString());
			System.err.println("New Color: " + newColor.toString());
			System.err.println("Other Color: " + "null");
			System.err.println("*** End Record ***");
			return Color.rgb((int)(newColor.getRed() * 255),(int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), currentColor.getOpacity());
		}
		
		return sameDifference(currentColor, originalReplaceColor, newColor, otherColor);
	}

	/**
	 * create new color untouched, with a new range, in same percentage away as in the old range
	 * @param currentColor
	 * @param originalReplaceColor
	 * @param newColor
	 * @param otherColor
	 * @return
	 */
	private Color sameDifference(Color currentColor, Color originalReplaceColor, Color newColor, Color otherColor) {
		// Each channel is mapped on its own, and the current pixel's opacity is kept.
		int newRed = calculateNewColorCHannel(currentColor.getRed(), originalReplaceColor.getRed(), newColor.getRed(), otherColor.getRed());
		int newGreen = calculateNewColorCHannel(currentColor.getGreen(), originalReplaceColor.getGreen(), newColor.getGreen(), otherColor.getGreen());
		int newBlue = calculateNewColorCHannel(currentColor.getBlue(), originalReplaceColor.getBlue(), newColor.getBlue(), otherColor.getBlue());
		return Color.rgb(newRed,newGreen,newBlue,currentColor.getOpacity());
	}

	/**
	 * Maps the pixel's place between the other color and the old color onto the range between the
	 * other color and the new color. Example: other 0.2, old 0.6, current 0.4, new 1.0. That gives
	 * rangeOld 0.4, percentage 0.5 and rangeNew 0.8, so the result is 0.2 + 0.5 * 0.8 = 0.6, which
	 * is 153.
	 */
	private int calculateNewColorCHannel(double currentChannelColor, double originalChannelColor, double newChannelColor, double otherChannelColor) {
		//same percentage, different range (just take into consideration that the replace range can be negative (toward lower values))
		double rangeOld = originalChannelColor-otherChannelColor;
		double rangeNew = newChannelColor-otherChannelColor;
		double currentRange = currentChannelColor-otherChannelColor;
		double percentage = currentRange/rangeOld; //percentage away
		double channelResult = rangeOld == 0 ? currentChannelColor + rangeNew : otherChannelColor + (percentage * rangeNew);
		// Results outside 0..1 are pinned to the channel limits 255 and 0 before scaling.
		if (channelResult > 1) {
			//just for breaking - some implementation error, need to know why
			String wtf = "What the f?";
			return 255;
		} else if (channelResult < 0) {
			//just for breaking - some implementation error, need to know why
			String wtf = "What the f?";
			return 0;
		}
		return (int)(channelResult *255); 
	}

	/**
	 * replaces the color and blends edge pixels with the most used neighbouring color
	 * @param img
	 * @param w
	 * @param h
	 * @param replaceColor
	 * @param value
	 * @param startImage
	 * @param original
	 * @param rankedColor
	 * @param usingImage
	 */
	private void applyMethodComplexBlend(WritableImage img, int w, int h, Color replaceColor, Color value,
			Image startImage, Image original, HashMap<String, Integer> rankedColor, int usingImage) {
		// Same pixel walk as the percentage method, but matching pixels get the one fixed
		// KEY_COLOR value instead of a gradient, and edge pixels are blended by getColorEstimate.
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				Color c = null;
				if (usingImage == 0) {
					c = startImage.getPixelReader().getColor(x, y);
				} else {
					c = original.getPixelReader().getColor(x, y);
				}
				
				//get transparency color
				double trans = c.getOpacity();
				if (trans < 0.001) {
					//very transparent pixel, so just leave it untouched
				} else if (this.isSameColor(c, replaceColor)) {
					img.getPixelWriter().setColor(x, y, Color.rgb(((int)(value.getRed() * 255)),((int)(value.getGreen() * 255)),((int)(value.getBlue() * 255)), trans));
				} else {
					if (this.isPixelAdjacentColor(x, y, replaceColor, original)) {
						Color otherC = getColorEstimate(x, y, replaceColor, original, rankedColor, value);
						img.getPixelWriter().setColor(x, y, Color.rgb(((int)(otherC.getRed() * 255)),((int)(otherC.getGreen() * 255)),((int)(otherC.getBlue() * 255)), trans));
					} else {
						img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
					}
				}
			}
		}
	}

	private Color getColorEstimate(int x, int y, Color replaceColor, Image original, HashMap<String, Integer> rankedColor, Color newColor) {
		// Scans up to five pixels each way along the row and the column in the original. For the
		// replaced color it records the nearest offset. For other colors it keeps the most counted
		// color and its offset per direction, and on an equal count it only moves the offset
		// closer. Since currentHigh starts at 0, a neighbour with count 0 updates an offset
		// without setting resultColor.
		int currentHigh = 0;
		Color resultColor = null;
		int offsetReplaceColor = 100;
		int offsetOtherColorHorizontal = 100;
		int offsetOtherColorVertical = 100;
		int offsetOtherColor = 100;
		int w = (int)original.getWidth();
		int h = (int)original.getHeight();
		Color c = null;
		//check up to five pixels in each direction to get best estimate
		for (int i = 0; i < 11; i++) {
			int offset = i - 5;
			//1st the horizontal (ignore same pixel if found)
			if (x+offset != x && x+offset > -1 && x+offset < w) {
				c = original.getPixelReader().getColor(x+offset, y);
				if (isSameColor(c, replaceColor)) {
					if (Math.abs(offset) < Math.abs(offsetReplaceColor)) {
						offsetReplaceColor = offset;
					}
				} else {
					//no color to exclude, so do the checks
					String colorCode = ((int)(c.getRed() * 255)) + "-" + ((int)(c.getGreen() * 255)) + "-" + ((int)(c.getBlue() * 255));
					int tmpCount = rankedColor.getOrDefault(colorCode.toString(), 0);
					if (tmpCount == currentHigh) {
						//same count, take closest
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
			
			//2nd check vertical (ignore same pixel if found)
			if (y+offset != y && y+offset > -1 && y+offset < h) {
				c = original.getPixelReader().getColor(x, y+offset);
				if (isSameColor(c, replaceColor)) {
					if (Math.abs(offset) < Math.abs(offsetReplaceColor)) {
						offsetReplaceColor = offset;
					}
				} else {
					//no color to exclude, so do the checks
					String colorCode = ((int)(c.getRed() * 255)) + "-" + ((int)(c.getGreen() * 255)) + "-" + ((int)(c.getBlue() * 255));
					int tmpCount = rankedColor.getOrDefault(colorCode.toString(), 0);
					if (tmpCount == currentHigh) {
						//same count, take closest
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
		
		//check which is closer, get largest max of offset; an axis still holding the 100 marker is
		//ignored when the other axis found a color
		if (offsetOtherColorVertical == 100) {
			offsetOtherColor = Math.abs(offsetOtherColorHorizontal);
		} else if (offsetOtherColorHorizontal == 100) {
			offsetOtherColor = Math.abs(offsetOtherColorVertical);
		} else {
			offsetOtherColor = Math.max(Math.abs(offsetOtherColorVertical),Math.abs(offsetOtherColorHorizontal));
		}
		
		int distanceToOther = Math.abs(offsetOtherColor);
		int distanceToReplace = Math.abs(offsetReplaceColor);
		int total = distanceToOther + distanceToReplace;
		// The nearer the replaced color, the larger the share of the new color. Example: replaced
		// color at distance 1 and other at distance 2 gives 2/3, about 0.67 new color.
		double percentageReplaceColor = (double)distanceToOther/(double)total;
		// The replaced color may sit only on a diagonal, which the adjacency test accepts but this
		// row and column scan does not see.
		if (distanceToReplace == 100) {
			//not found, give 25% to replace color
			percentageReplaceColor = 0.25;
		}
		
		// This test comes second, so when both were not found the share is 0.75.
		if (distanceToOther == 100) {
			//not found, give 75% to replace color
			percentageReplaceColor = 0.75;
		}
		// Here newColor is returned with its own opacity; the caller rebuilds the color with the
		// source pixel's opacity.
		if (resultColor == null) {
			//no other color found nearby, just use the new color
			return newColor;
		}
		return blend(newColor, resultColor, percentageReplaceColor);
	}

	/**
	 * Weighted average per channel; the three-argument Color.rgb makes the result opaque. Example:
	 * 0.75 white with black gives 0.75 * 255 = 191.25, which is 191.
	 */
	private Color blend(Color color1, Color color2, double percentageColor1) {
		double red = color1.getRed() * percentageColor1 + color2.getRed() * (1-percentageColor1);
		double green = color1.getGreen() * percentageColor1 + color2.getGreen() * (1-percentageColor1);
		double blue = color1.getBlue() * percentageColor1 + color2.getBlue() * (1-percentageColor1);
		return Color.rgb((int)(red*255), (int)(green*255), (int)(blue*255));
	}

	/**
	 * Checks the 3x3 block around the pixel in the original, without the pixel itself and clipped
	 * at the image edges, so a corner pixel checks only three neighbours. It returns on the first
	 * match.
	 */
	private boolean isPixelAdjacentColor(int x, int y, Color replaceColor, Image original) {
		//some logic, check if the original, unadjusted, image has the C color in an adjacent (pixel),
		//since the aim is to replace the color. This logic will be in line with the most used color,
		//since the C is "attacked" first.
		final int RANGE = 3;
		final int RANGE_OFFSET = 1;
		int w = (int)original.getWidth();
		int h = (int)original.getHeight();
		
		for (int i = 0; i < RANGE; i++) {
			for (int j = 0; j < RANGE; j++) {
				int pixelX = x - RANGE_OFFSET + i;
				int pixelY = y - RANGE_OFFSET + j;
				if (pixelX != x || pixelY != y) {
					//not original pixel
					if (pixelX >= 0 && pixelX < w) {
						//in bounds x
						if (pixelY >= 0 && pixelY < h) {
							//in bounds y
							Color c = original.getPixelReader().getColor(pixelX, pixelY);
							if (this.isSameColor(c, replaceColor)) {
								return true;
							} 
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Channels are scaled to 0..255 and truncated before comparing, and opacity is ignored, so a
	 * fully transparent pixel with the same RGB counts as a match.
	 */
	private boolean isSameColor(Color color1, Color color2) {
		int red1 = (int)(color1.getRed() * 255);
		int green1 = (int)(color1.getGreen() * 255);
		int blue1 = (int)(color1.getBlue() * 255);

		int red2 = (int)(color2.getRed() * 255);
		int green2 = (int)(color2.getGreen() * 255);
		int blue2 = (int)(color2.getBlue() * 255);

		boolean isSame = red1 == red2 && green1 == green2 && blue1 == blue2;
		
		return isSame;
	}

	/**
	 * No transparency check is done here: matching pixels get the gradient at their own opacity,
	 * and every other pixel is copied from startImage.
	 */
	private void applyMethodQuick(WritableImage img, int w, int h, Color replaceColor, Color value,
			Image startImage, Image original, int usingImage) {
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				Color c = null;
				if (usingImage == 0) {
					c = startImage.getPixelReader().getColor(x, y);
				} else {
					c = original.getPixelReader().getColor(x, y);
				}
				
				//get transparency color
				double trans = c.getOpacity();
				// Compares the raw double channels directly instead of using isSameColor.
				if (c.getRed() == replaceColor.getRed() && c.getBlue() == replaceColor.getBlue() && c.getGreen() == replaceColor.getGreen()) {
					Color tmpC = getGradientColor(x, y);
					img.getPixelWriter().setColor(x, y, Color.rgb(((int)(tmpC.getRed() * 255)),((int)(tmpC.getGreen() * 255)),((int)(tmpC.getBlue() * 255)), trans));
				} else {
					img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
				}
			}
		}
	}

	@Override
	public VBox getLine() {
		// The index choices run from 1 to 9, matching the 1-based KEY_INDEX used in apply.
		final ArrayList<IntStringPair> timeOptions = new ArrayList<>();
		for (int i = 1; i < 10; i++) {
			timeOptions.add(new IntStringPair(i, "" + i));
		}
		
		ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(3);
		container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentReplaceColor.replace_color_prefix"), true);
		container.addList(ImageAdjustmentLineCreator.SECTION_MIDDLE, IntStringPair.class, 
				new IntStringPair((int)this.getData(KEY_INDEX), ""+(int)this.getData(KEY_INDEX)), 
				timeOptions, 
				newValue -> {
						// Every callback stores the value and then notifies the listener if one is
						// set, so a change takes effect only through the listener.
						this.setData(KEY_INDEX, ((IntStringPair)newValue).getKey());
						if (this.listener != null) {
							this.listener.onChanged();
						}
					}
				);
		
		//create type selection
		final ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(1, Messages.getString("General.vertical")));
		options.add(new IntStringPair(2, Messages.getString("General.horizontal")));
		options.add(new IntStringPair(3, Messages.getString("General.diagonal")));
		
		container.addList(ImageAdjustmentLineCreator.SECTION_MIDDLE, IntStringPair.class, 
			this.getTypePairById((int)getData(KEY_TYPE)), 
			options, 
			newValue -> 
			{
				setData(KEY_TYPE, ((IntStringPair)newValue).getKey());
				if (this.listener != null) {
					this.listener.onChanged();
				}
			}
		);
		
		container.addLabel(ImageAdjustmentLineCreator.SECTION_MIDDLE, "->", true);
		// This picker sets KEY_COLOR, the gradient end and the fill color of the closest-neighbour
		// method; the next one sets KEY_COLOR2, the gradient start.
		container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (int)this.getData(KEY_COLOR), 
				newValue -> 
				{
					setData(KEY_COLOR, newValue);
					if (this.listener != null) {
						this.listener.onChanged();
					}
				});
		
		container.addColorPicker(ImageAdjustmentLineCreator.SECTION_END, (int)this.getData(KEY_COLOR2), 
				newValue -> 
				{
					setData(KEY_COLOR2, newValue);
					if (this.listener != null) {
						this.listener.onChanged();
					}
				});
		container.useNextRowFromNow();
		//using:
		container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentReplaceColor.prefix_using_method"), false);
		// Ids 0, 1 and 2 match the method switch in apply.
		final ArrayList<IntStringPair> replaceMethods = new ArrayList<>();
		replaceMethods.add(new IntStringPair(0, Messages.getString("ImageAdjustmentReplaceColor.method_quick")));
		replaceMethods.add(new IntStringPair(1, Messages.getString("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour")));
		replaceMethods.add(new IntStringPair(2, Messages.getString("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture")));
		
		container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class, this.getMethodPair((int)getData(KEY_METHOD)), replaceMethods, 
				newValue -> 
				{
					setData(KEY_METHOD, ((IntStringPair)newValue).getKey());
					if (this.listener != null) {
						this.listener.onChanged();
					}
				}
		);

		container.useNextRowFromNow();
		container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("IconEdit.using_as_source"), false);
		final ArrayList<IntStringPair> items = new ArrayList<>();
		items.add(new IntStringPair(0, Messages.getString("IconEdit.apply_option_on_current_image_result")));
		items.add(new IntStringPair(1, Messages.getString("IconEdit.apply_option_on_original_image")));
		container.addList(ImageAdjustmentLineCreator.SECTION_END, IntStringPair.class, this.getApplyOnPair((int)getData(KEY_APPLY_ON)), items, 
				newValue -> {
						setData(KEY_APPLY_ON, ((IntStringPair)newValue).getKey());
						if (this.listener != null) {
							this.listener.onChanged();
						}
					}
				);
		
		return container;
	}
	
	/**
	 * Unknown ids fall back to quick (0), as the default branch in apply does.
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
	 * Any non-zero value shows the original image, matching apply, which reads the original for
	 * every value other than 0.
	 */
	private IntStringPair getApplyOnPair(int i) {
		if (i == 0) {
			return new IntStringPair(0, Messages.getString("IconEdit.apply_option_on_current_image_result"));
		} 
		
		return new IntStringPair(1, Messages.getString("IconEdit.apply_option_on_original_image"));
	}
	
	/**
	 * Ids other than 2 and 3 show vertical, matching the default branch in getGradientColor.
	 */
	private IntStringPair getTypePairById(int data) {
		switch(data) {
		case 2:
			return new IntStringPair(2, Messages.getString("General.horizontal"));
		case 3:
			return new IntStringPair(3, Messages.getString("General.diagonal"));
		}
		return new IntStringPair(1, Messages.getString("General.vertical"));
	}

}
