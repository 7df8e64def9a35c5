/*
 * Holds one light, room or zone of a Hue bridge: its identifiers, on/off state, CIE xy colour and
 * brightness. It turns that colour into an sRGB hex string for display. Type codes map to
 * localized labels and back. Sorting is case-insensitive by name.
 */
package app.integrations.hue;

import app.frames.Messages;
import app.utils.Tools;

/**
 * Represents a light, group, or room inside a Hue Bridge.
 */
public class HueSource implements Comparable<HueSource> {

	/**
	 * Codes stored in sourceType; getSourceTypeName and getSourceTypeByString convert between
	 * these and the localized labels.
	 */
	public static final int SOURCE_TYPE_LIGHT = 1;
	public static final int SOURCE_TYPE_ROOM = 2;
	public static final int SOURCE_TYPE_ZONE = 3;

	public String name;

	public String groupedLightId;
	public String id;
	public String type;
	public String idv2;

	public int sourceType;

	private String bridgeIp = "";
	private String archetype = "classicbulb";

	private boolean isOn = false;
	/**
	 * Both start at -1, so until a colour is set getColorHex takes the y <= 0 branch and returns
	 * "#000000".
	 */
	private double colorX = -1, colorY = -1;
	private double brightness = 1;

	public HueSource(String id, String name, String type, int sourceType) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.sourceType = sourceType;
	}

	public HueSource(String bridgeIp, String id, String name, String type, int sourceType) {
		this.bridgeIp = bridgeIp;
		this.id = id;
		this.name = name;
		this.type = type;
		this.sourceType = sourceType;
	}

	public HueSource() {}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Any code other than the three constants yields an empty string.
	 */
	public static String getSourceTypeName(int type) {
		switch(type) {
			case SOURCE_TYPE_LIGHT: 
				return Messages.getString("Option.Hue_type_light");
			case SOURCE_TYPE_ROOM:
				return Messages.getString("Option.Hue_type_room");
			case SOURCE_TYPE_ZONE:
				return Messages.getString("Option.Hue_type_zone");
		}

		return "";
	}

	/**
	 * Compares case-insensitively against the localized labels, so it only round-trips labels from
	 * getSourceTypeName in the same language. Unmatched text falls back to SOURCE_TYPE_LIGHT.
	 */
	public static int getSourceTypeByString(String type) {
		if(type.equalsIgnoreCase(Messages.getString("Option.Hue_type_light")))
			return SOURCE_TYPE_LIGHT;

		if(type.equalsIgnoreCase(Messages.getString("Option.Hue_type_room")))
			return SOURCE_TYPE_ROOM;

		if(type.equalsIgnoreCase(Messages.getString("Option.Hue_type_zone")))
			return SOURCE_TYPE_ZONE;

		return SOURCE_TYPE_LIGHT;
	}

	public String getSourceTypePrettyString() {
		return getSourceTypeName(sourceType);
	}

	public String getArchetype() { return archetype; }

	public void setArchetype(String a) { archetype = a; }

	public String getBridgeIp() {
		return bridgeIp;
	}

	public void setBridgeIp(String bridgeIp) {
		this.bridgeIp = bridgeIp;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public int compareTo(HueSource c) {
		// Null or empty names sort before named sources (Boolean.compare(false, true) is -1), and
		// two unnamed sources compare equal.
		if(Tools.isNullOrEmpty(this.name) || Tools.isNullOrEmpty(c.name))
			return Boolean.compare(!Tools.isNullOrEmpty(this.name), !Tools.isNullOrEmpty(c.name));
		else
			return this.name.toLowerCase().compareTo(c.name.toLowerCase());
	}

	public boolean isOn() { return isOn; }

	public void setOn(boolean b) { isOn = b; }

	public double getColorX() { return colorX; }
	public void setColorX(double v) { colorX = v; }

	public double getColorY() { return colorY; }
	public void setColorY(double v) { colorY = v; }

	public double getBrightness() { return brightness; }
	public void setBrightness(double v) { brightness = v; }

	public String getColorHex() {
		return xyToHex100(colorX, colorY);
	}

	/**
	 * Fixes luminance Y at 1, so brightness is not applied. It converts xy to XYZ, then to linear
	 * sRGB with the standard matrix, drops negative channels, scales so the largest channel is 1,
	 * gamma-encodes and rounds to 0–255. Example: x=0.3127, y=0.3290 gives X≈0.9505 and Z≈1.0891,
	 * so r≈g≈b≈1.0 and "#FFFFFF".
	 */
	public String xyToHex100(double x, double y) {
		// Guards the division by y below; it also catches the unset value -1.
		if (y <= 0) return "#000000";

		double Y = 1.0;
		double X = (Y / y) * x;
		double Z = (Y / y) * (1.0 - x - y);

		double r = 3.2406 * X - 1.5372 * Y - 0.4986 * Z;
		double g = -0.9689 * X + 1.8758 * Y + 0.0415 * Z;
		double b = 0.0557 * X - 0.2040 * Y + 1.0570 * Z;

		r = Math.max(0, r);
		g = Math.max(0, g);
		b = Math.max(0, b);

		double max = Math.max(r, Math.max(g, b));
		// Dividing all three channels by the same maximum keeps their ratio, so hue is kept while
		// the colour is brought into range.
		if (max > 1.0) { r /= max; g /= max; b /= max; }

		r = gammaEncode(r);
		g = gammaEncode(g);
		b = gammaEncode(b);

		// Clamping protects the 0–255 range against small overshoot from the gamma step before
		// rounding.
		int ri = (int)Math.round(clamp01(r) * 255);
		int gi = (int)Math.round(clamp01(g) * 255);
		int bi = (int)Math.round(clamp01(b) * 255);

		return String.format("#%02X%02X%02X", ri, gi, bi);
	}

	private double gammaEncode(double c) {
		// sRGB transfer curve: linear below 0.0031308, power 1/2.4 above.
		return (c <= 0.0031308) ? 12.92 * c : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
	}

	private double clamp01(double v) {
		return Math.max(0, Math.min(1, v));
	}

	public String getIdv2() {
		return idv2;
	}

	public void setIdv2(String s) {
		idv2 = s;
	}

	public String getGroupedLightId() {
		return groupedLightId;
	}

	public void setGroupedLightId(String s) {
		groupedLightId = s;
	}
}
