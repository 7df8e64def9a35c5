/*
 * Shared colour palette and colour conversions. The AWT constants are the category and action
 * colours that ThemeUtil builds its schemes from (each light colour has a darker partner used for
 * the second tone of an action row), plus the greys and defaults for buttons, sliders and dials.
 * The helpers convert between AWT colours, JavaFX colours and hex text in the byte orders their
 * names give (#RRGGBB, #RRGGBBAA, #AARRGGBB), blend and lighten colours, and keep the short list
 * of colours the user copied from a colour picker menu during this session.
 */
package app.utils;

import app.core.logging.Logger;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

public class ColorUtil {

	// Category colours (light tone) and their dark partners
	public static final Color CAT_IF_STATEMENTS = new Color(0xD9822B);
	public static final Color CAT_IF_STATEMENTS_DARK = new Color(0x8C521A);
	public static final Color CAT_LOGIC = new Color(0x8E44AD);
	public static final Color CAT_LOGIC_DARK = new Color(0x5B2C70);
	public static final Color CAT_RUN = new Color(0x27AE60);
	public static final Color CAT_RUN_DARK = new Color(0x186B3B);
	public static final Color CAT_NAV = new Color(0x2980B9);
	public static final Color CAT_NAV_DARK = new Color(0x1A5276);
	public static final Color CAT_TWITTER = new Color(0x1DA1F2);
	public static final Color CAT_TWITTER_DARK = new Color(0x0F6396);
	public static final Color CAT_TIMERS = new Color(0xC2577A);
	public static final Color CAT_TIMERS_DARK = new Color(0x7A3249);

	// Action colours of the multi-coloured scheme; the _LIGHT and _DARK constants are the second
	// tone of each pair and are darker than the first, as the second tone carries white text.
	public static final Color ACTION_BLUE_BACKGROUND = new Color(0x3D6CB3);
	public static final Color ACTION_BLUE_BACKGROUND_DARK = new Color(0x25426E);
	public static final Color ACTION_BLUE_BACKGROUND_LOGIC = new Color(0x2B5597);
	public static final Color ACTION_OS_BACKGROUND = new Color(0x607D8B);
	public static final Color ACTION_OS_BACKGROUND_LIGHT = new Color(0x3E525B);
	public static final Color ACTION_OPEN_URL_BACKGROUND = new Color(0x16A085);
	public static final Color ACTION_OPEN_URL_BACKGROUND_LIGHT = new Color(0x0E6655);
	public static final Color ACTION_PHOTOSHOP = new Color(0x2E6FA8);
	public static final Color ACTION_PHOTOSHOP_DARK = new Color(0x1B4468);
	public static final Color ACTION_SPEECH_BACKGROUND = new Color(0xC0392B);
	public static final Color ACTION_SPEECH_BACKGROUND_LIGHT = new Color(0x7B241C);
	public static final Color ACTION_OBS_BACKGROUND = new Color(0x5A6270);
	public static final Color ACTION_OBS_BACKGROUND_LIGHT = new Color(0x363B44);
	public static final Color ACTION_AUDIO_FILE_BACKGROUND = new Color(0xD35400);
	public static final Color ACTION_AUDIO_FILE_BACKGROUND_LIGHT = new Color(0x873600);
	public static final Color ACTION_HUE = new Color(0xB7950B);
	public static final Color ACTION_HUE_DARK = new Color(0x765F07);
	public static final Color ACTION_PLUGIN = new Color(0x7E5A4B);
	public static final Color ACTION_PLUGIN_DARK = new Color(0x4D362D);
	public static final Color ACTION_STREAM_ELEMENTS = new Color(0x6C5CE7);
	public static final Color ACTION_STREAM_ELEMENTS_DARK = new Color(0x41379A);
	public static final Color ACTION_LIGHTROOM = new Color(0x2E9CC0);
	public static final Color ACTION_LIGHTROOM_DARK = new Color(0x1B5E74);
	public static final Color ACTION_WRITE_TEXT_BACKGROUND = new Color(0xD6477F);
	public static final Color ACTION_WRITE_TEXT_BACKGROUND_LIGHT = new Color(0x8A2B50);
	public static final Color ACTION_GOTO_PAGE_BACKGROUND = new Color(0x3498DB);
	public static final Color ACTION_GOTO_PAGE_BACKGROUND_LIGHT = new Color(0x1F5F8B);
	public static final Color ACTION_XSPLIT = new Color(0x4B8F8C);
	public static final Color ACTION_XSPLIT_DARK = new Color(0x2D5755);
	public static final Color ACTION_STREAMLABS_DESKTOP = new Color(0x31B08F);
	public static final Color ACTION_STREAMLABS_DESKTOP_DARK = new Color(0x1D6B57);

	// Single-colour schemes: a logic colour for index 0, one background and its dark partner
	public static final Color ACTION_GREY_BACKGROUND = new Color(0x5E5E5E);
	public static final Color ACTION_GREY_BACKGROUND_DARK = new Color(0x393939);
	public static final Color ACTION_GREY_BACKGROUND_LOGIC = new Color(0x7A7A7A);
	public static final Color ACTION_PURPLE_BACKGROUND = new Color(0x7D55B3);
	public static final Color ACTION_PURPLE_BACKGROUND_DARK = new Color(0x4C336E);
	public static final Color ACTION_PURPLE_BACKGROUND_LOGIC = new Color(0x9B6FD1);
	public static final Color ACTION_PURPLE_BACKGROUND_LOGIC_DARK = new Color(0x5E4385);
	public static final Color ACTION_GREEN_BACKGROUND = new Color(0x3E9B59);
	public static final Color ACTION_GREEN_BACKGROUND_DARK = new Color(0x255E36);
	public static final Color ACTION_GREEN_BACKGROUND_LOGIC = new Color(0x5DB874);
	public static final Color ACTION_GREEN_BACKGROUND_LOGIC_DARK = new Color(0x37734A);

	/**
	 * Pastel scheme, 21 entries each, in the index order of the multi-coloured scheme. The dark
	 * array holds a deeper tone of the same hue at each index.
	 */
	public static final Color[] PASTELS = new Color[]{new Color(0xE8A87C), new Color(0xB39DDB),
			new Color(0x8FD3A8), new Color(0x90C2E7), new Color(0x9FA8DA), new Color(0xB0BEC5),
			new Color(0x80CBC4), new Color(0x91B4D9), new Color(0x8ED1F5), new Color(0xEF9A9A),
			new Color(0xA7ADB7), new Color(0xFFB38A), new Color(0xE6D38A), new Color(0xC4A99C),
			new Color(0xB5ACF2), new Color(0x92CFE0), new Color(0xF2A7C3), new Color(0x9ACBEE),
			new Color(0x9DCBC9), new Color(0x93DBC6), new Color(0xE3A8BC)};
	public static final Color[] PASTELS_DARK = new Color[]{new Color(0xA8714C), new Color(0x7A66A3),
			new Color(0x569A70), new Color(0x5A88AD), new Color(0x666EA1), new Color(0x75848B),
			new Color(0x4D918A), new Color(0x5A7B9E), new Color(0x5597BA), new Color(0xB36464),
			new Color(0x6C727C), new Color(0xC27A52), new Color(0xA89852), new Color(0x8A6F63),
			new Color(0x7B72B5), new Color(0x5A95A6), new Color(0xB36D88), new Color(0x6091B3),
			new Color(0x63918F), new Color(0x5AA08C), new Color(0xA66F82)};

	// Greys and defaults of buttons, pages, sliders and dials
	public static final Color GREY1E1E1E = new Color(0x1E1E1E);
	public static final Color GREY2F2F2F = new Color(0x2F2F2F);
	public static final Color GREY282828 = new Color(0x282828);
	public static final Color BACKGROUND_BUTTON_BLUE = new Color(0x2D8CD8);
	public static final Color BACKGROUND_BUTTON_PURPLE = new Color(0x8A4FC4);
	/** Value arc of a dial. */
	public static final Color DEFAULT_DIAL_COLOR01 = new Color(0x2D8CD8);
	/** Track of a dial. */
	public static final Color DEFAULT_DIAL_COLOR02 = new Color(0x464646);
	/** Knob and tick fill of a dial. */
	public static final Color DEFAULT_DIAL_COLOR03 = new Color(0xFFFFFF);

	private static final int MAX_COPIED_COLORS = 10;

	/**
	 * Colours copied through the picker menus, oldest first. Kept for this session only.
	 */
	private static final List<javafx.scene.paint.Color> copiedColors = new ArrayList<>();

	/**
	 * "#RRGGBB" of an AWT colour; the alpha is dropped. A null colour gives null.
	 */
	public static String getHexStringFromColor(Color color) {
		if (color == null) {
			return null;
		}
		return String.format(Locale.ROOT, "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	public static javafx.scene.paint.Color convertAwtColorToJavaFXColor(Color color) {
		if (color == null) {
			return null;
		}
		return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
	}

	public static Color convertFromJavaFXColor(javafx.scene.paint.Color color) {
		if (color == null) {
			return null;
		}
		return new Color(toByte(color.getRed()), toByte(color.getGreen()), toByte(color.getBlue()), toByte(color.getOpacity()));
	}

	/**
	 * "#RRGGBBAA", the CSS form with the alpha last.
	 */
	public static String colorWithAlphaToRgbaHex(Color color) {
		if (color == null) {
			return null;
		}
		return String.format(Locale.ROOT, "#%02X%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	public static String colorWithAlphaToRgbaHex(javafx.scene.paint.Color color) {
		return colorWithAlphaToRgbaHex(convertFromJavaFXColor(color));
	}

	/**
	 * "#AARRGGBB", the alpha first, as converHexWithAlphaToAwtColor reads it back.
	 */
	public static String colorWithAlphaToArgbHex(Color color) {
		if (color == null) {
			return null;
		}
		return String.format(Locale.ROOT, "#%02X%02X%02X%02X", color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * "#RRGGBB" (or "#RGB") to an opaque AWT colour. Of a longer value only the first six digits
	 * are read.
	 */
	public static Color converHexToAwtColor(String hex) {
		String digits = expandShortHex(cleanHex(hex));
		if (digits.length() < 6) {
			throw new IllegalArgumentException("Not a hex colour: " + hex);
		}
		return new Color(Integer.parseInt(digits.substring(0, 6), 16));
	}

	/**
	 * "#AARRGGBB" to an AWT colour with alpha; a six-digit value is read as opaque "#RRGGBB".
	 */
	public static Color converHexWithAlphaToAwtColor(String hex) {
		String digits = cleanHex(hex);
		if (digits.length() == 8) {
			long argb = Long.parseLong(digits, 16);
			return new Color((int) argb, true);
		}
		return converHexToAwtColor(hex);
	}

	/**
	 * "#RRGGBBAA" to an AWT colour with alpha; a six-digit value is read as opaque "#RRGGBB".
	 */
	public static Color converHexWithAlphaToAwtColorCorrectOrder(String hex) {
		String digits = cleanHex(hex);
		if (digits.length() == 8) {
			int r = Integer.parseInt(digits.substring(0, 2), 16);
			int g = Integer.parseInt(digits.substring(2, 4), 16);
			int b = Integer.parseInt(digits.substring(4, 6), 16);
			int a = Integer.parseInt(digits.substring(6, 8), 16);
			return new Color(r, g, b, a);
		}
		return converHexToAwtColor(hex);
	}

	/**
	 * Reads any CSS colour text ("#RGB", "#RGBA", "#RRGGBB", "#RRGGBBAA", "0x…", rgb()/rgba() or a
	 * colour name) and gives its ARGB int as AWT's getRGB does. Text that is no colour is logged
	 * and gives opaque black.
	 */
	public static int convertAllHexFormatsToAwtColor(String hex) {
		try {
			String value = hex.trim();
			if (value.matches("[0-9a-fA-F]{3,8}")) {
				value = "#" + value;
			}
			return convertFromJavaFXColor(javafx.scene.paint.Color.web(value)).getRGB();
		} catch (Exception e) {
			Logger.get().logError("System", "Could not read the colour '" + hex + "': " + e.getMessage());
			return Color.BLACK.getRGB();
		}
	}

	/**
	 * "#RRGGBB" of a JavaFX colour, or "#RRGGBBAA" when it is not opaque.
	 */
	public static String JfxColorToHex(javafx.scene.paint.Color color) {
		if (color == null) {
			return null;
		}
		Color awt = convertFromJavaFXColor(color);
		if (awt.getAlpha() == 255) {
			return getHexStringFromColor(awt);
		}
		return colorWithAlphaToRgbaHex(awt);
	}

	/**
	 * Mixes two colours: ratio is the weight of the first, so 1 gives first, 0 gives second and
	 * 0.25 gives a quarter of first and three quarters of second. Opacity mixes the same way.
	 */
	public static javafx.scene.paint.Color blend(javafx.scene.paint.Color first, javafx.scene.paint.Color second, double ratio) {
		double r = Math.min(Math.max(ratio, 0), 1);
		double inverse = 1.0 - r;
		return new javafx.scene.paint.Color(
				clamp(first.getRed() * r + second.getRed() * inverse),
				clamp(first.getGreen() * r + second.getGreen() * inverse),
				clamp(first.getBlue() * r + second.getBlue() * inverse),
				clamp(first.getOpacity() * r + second.getOpacity() * inverse));
	}

	/**
	 * A lighter tone of the given CSS colour, for hover highlights: a quarter of the way to white,
	 * as "#RRGGBB". Text that is no colour comes back unchanged.
	 */
	public static String getHighLightColorFrom(String color) {
		try {
			javafx.scene.paint.Color c = javafx.scene.paint.Color.web(color.trim());
			javafx.scene.paint.Color light = c.interpolate(javafx.scene.paint.Color.WHITE, 0.25);
			return getHexStringFromColor(convertFromJavaFXColor(light));
		} catch (Exception e) {
			return color;
		}
	}

	/**
	 * True when the colour is so bright that a white border or highlight would not show on it.
	 */
	public static boolean isCloseProximityToWhite(Color color) {
		if (color == null) {
			return false;
		}
		double brightness = (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) / 255.0;
		return brightness > 0.8;
	}

	/**
	 * Smoothed pixel at (x, y): the mean of the 13 pixels within a city-block distance of 2
	 * (the centre, its 8 neighbours and the 4 pixels two steps away along the axes). Positions
	 * outside the image are clamped to the edge, x to at most maxIndex. Colours are averaged
	 * weighted by their opacity, so transparent pixels do not darken the result.
	 */
	public static javafx.scene.paint.Color getConvolutionThirteenMatrix(Image image, int x, int y, int maxIndex) {
		PixelReader reader = image.getPixelReader();
		int maxX = Math.min(maxIndex, (int) image.getWidth() - 1);
		int maxY = (int) image.getHeight() - 1;
		double r = 0;
		double g = 0;
		double b = 0;
		double a = 0;
		int count = 0;
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -2; dy <= 2; dy++) {
				if (Math.abs(dx) + Math.abs(dy) > 2) {
					continue;
				}
				int px = Math.min(Math.max(x + dx, 0), maxX);
				int py = Math.min(Math.max(y + dy, 0), maxY);
				javafx.scene.paint.Color c = reader.getColor(px, py);
				double opacity = c.getOpacity();
				r += c.getRed() * opacity;
				g += c.getGreen() * opacity;
				b += c.getBlue() * opacity;
				a += opacity;
				count++;
			}
		}
		if (a <= 0) {
			return javafx.scene.paint.Color.TRANSPARENT;
		}
		return new javafx.scene.paint.Color(clamp(r / a), clamp(g / a), clamp(b / a), clamp(a / count));
	}

	/**
	 * Adds a colour to the copied colours, at the end. A colour already in the list moves to the
	 * end; beyond ten colours the oldest is dropped.
	 */
	public static void storeColor(javafx.scene.paint.Color color) {
		if (color == null) {
			return;
		}
		synchronized (copiedColors) {
			copiedColors.remove(color);
			copiedColors.add(color);
			while (copiedColors.size() > MAX_COPIED_COLORS) {
				copiedColors.remove(0);
			}
		}
	}

	/**
	 * The copied colours, oldest first, as a copy the caller may keep.
	 */
	public static List<javafx.scene.paint.Color> getLast10CopiedColors() {
		synchronized (copiedColors) {
			return new ArrayList<>(copiedColors);
		}
	}

	private static String cleanHex(String hex) {
		String value = hex.trim();
		if (value.startsWith("#")) {
			value = value.substring(1);
		} else if (value.startsWith("0x") || value.startsWith("0X")) {
			value = value.substring(2);
		}
		return value;
	}

	private static String expandShortHex(String digits) {
		if (digits.length() == 3) {
			StringBuilder sb = new StringBuilder();
			for (char c : digits.toCharArray()) {
				sb.append(c).append(c);
			}
			return sb.toString();
		}
		return digits;
	}

	private static int toByte(double value) {
		return (int) Math.round(clamp(value) * 255.0);
	}

	private static double clamp(double value) {
		return Math.min(Math.max(value, 0.0), 1.0);
	}
}
