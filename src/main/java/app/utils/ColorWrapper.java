/*
 * A mutable RGBA colour for building animation frames: parsed from "#RRGGBBAA" (or "#RRGGBB")
 * text or taken from a JavaFX colour, then scaled by multiply or moved toward another colour by
 * interpolate, and read back as a JavaFX colour or as "#RRGGBBAA" text. Components are kept as
 * 0..1 doubles and clamped on every change.
 */
package app.utils;

import java.util.Locale;

import javafx.scene.paint.Color;

public class ColorWrapper {

	private double red;
	private double green;
	private double blue;
	private double alpha;

	/**
	 * Reads "#RRGGBBAA", "#RRGGBB" or any other CSS colour text.
	 */
	public ColorWrapper(String hex) {
		String value = hex.trim();
		String digits = value.startsWith("#") ? value.substring(1) : value;
		if (digits.matches("[0-9a-fA-F]{8}")) {
			this.red = Integer.parseInt(digits.substring(0, 2), 16) / 255.0;
			this.green = Integer.parseInt(digits.substring(2, 4), 16) / 255.0;
			this.blue = Integer.parseInt(digits.substring(4, 6), 16) / 255.0;
			this.alpha = Integer.parseInt(digits.substring(6, 8), 16) / 255.0;
		} else {
			Color c = Color.web(value);
			this.red = c.getRed();
			this.green = c.getGreen();
			this.blue = c.getBlue();
			this.alpha = c.getOpacity();
		}
	}

	public ColorWrapper(Color color) {
		this.red = color.getRed();
		this.green = color.getGreen();
		this.blue = color.getBlue();
		this.alpha = color.getOpacity();
	}

	/**
	 * Scales red, green and blue by factor (1.1 makes the colour 10% brighter); alpha stays.
	 */
	public ColorWrapper multiply(float factor) {
		this.red = clamp(this.red * factor);
		this.green = clamp(this.green * factor);
		this.blue = clamp(this.blue * factor);
		return this;
	}

	/**
	 * Moves this colour the given fraction of the way toward target: 0 keeps it, 1 makes it
	 * target. Alpha moves the same way.
	 */
	public ColorWrapper interpolate(ColorWrapper target, double fraction) {
		double t = clamp(fraction);
		this.red = clamp(this.red + (target.red - this.red) * t);
		this.green = clamp(this.green + (target.green - this.green) * t);
		this.blue = clamp(this.blue + (target.blue - this.blue) * t);
		this.alpha = clamp(this.alpha + (target.alpha - this.alpha) * t);
		return this;
	}

	public Color toColor() {
		return new Color(red, green, blue, alpha);
	}

	/**
	 * "#RRGGBBAA", which the String constructor reads back.
	 */
	public String toHexRGBA() {
		return String.format(Locale.ROOT, "#%02X%02X%02X%02X", toByte(red), toByte(green), toByte(blue), toByte(alpha));
	}

	private static int toByte(double value) {
		return (int) Math.round(clamp(value) * 255.0);
	}

	private static double clamp(double value) {
		return Math.min(Math.max(value, 0.0), 1.0);
	}
}
