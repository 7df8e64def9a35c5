/*
 * One action colour scheme: two parallel arrays of AWT colours indexed by an action's colour
 * index (kColorIndex), the primary tone and the dark tone drawn beside it, plus optional colour
 * pairs for single action types. ThemeUtil builds the prebuilt schemes from ColorUtil's palette.
 */
package app.core.themes;

import java.awt.Color;
import java.util.HashMap;

public class Theme {

	private final Color[] primaryColors;
	private final Color[] darkColors;
	private final HashMap<String, Color[]> specialColors = new HashMap<>();

	public Theme(Color[] primaryColors, Color[] darkColors) {
		this.primaryColors = primaryColors;
		this.darkColors = darkColors;
	}

	/**
	 * Primary tone for a colour index. A scheme shorter than the index range wraps around, so
	 * every index gets a colour of the scheme.
	 */
	public Color getPrimaryColor(int index) {
		return pick(primaryColors, index);
	}

	public Color getDarkColor(int index) {
		return pick(darkColors, index);
	}

	/**
	 * Primary tone for an action type: its own colour when the scheme has one for that type (see
	 * addSpecialColors), otherwise the colour of the index.
	 */
	public Color getPrimaryColor(String actionType, int index) {
		Color[] special = specialColors.get(actionType);
		return special != null ? special[0] : getPrimaryColor(index);
	}

	public Color getDarkColor(String actionType, int index) {
		Color[] special = specialColors.get(actionType);
		return special != null ? special[1] : getDarkColor(index);
	}

	/**
	 * Stores a primary and dark colour pair for one action type (for example "COMMENT_ACTION").
	 */
	public void addSpecialColors(String actionType, Color primary, Color dark) {
		specialColors.put(actionType, new Color[]{primary, dark});
	}

	private static Color pick(Color[] colors, int index) {
		if (colors == null || colors.length == 0) {
			return null;
		}
		int i = index % colors.length;
		if (i < 0) {
			i += colors.length;
		}
		return colors[i];
	}
}
