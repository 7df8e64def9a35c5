/*
 * The functions a formula of the Advanced Calculations action can call through the name tp, for
 * example "tp.round(tp.sqrt(2) * 10, 2)" or "tp.max(3, 7)". MathEvaluatorContext binds tp to this
 * class and MathEvaluator's permissions allow only this class, so these static methods are the
 * whole library a formula sees besides JEXL's own operators. Every method works on doubles; round,
 * floor, ceil and the random helpers give whole numbers where their names say so.
 */
package app.core.utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ThreadLocalRandom;

public class MathEvaluatorArithmetics {

	private MathEvaluatorArithmetics() {
	}

	public static double pi() {
		return Math.PI;
	}

	public static double e() {
		return Math.E;
	}

	public static double abs(double value) {
		return Math.abs(value);
	}

	public static double sqrt(double value) {
		return Math.sqrt(value);
	}

	public static double cbrt(double value) {
		return Math.cbrt(value);
	}

	public static double pow(double base, double exponent) {
		return Math.pow(base, exponent);
	}

	public static double exp(double value) {
		return Math.exp(value);
	}

	/**
	 * Natural logarithm.
	 */
	public static double log(double value) {
		return Math.log(value);
	}

	public static double log10(double value) {
		return Math.log10(value);
	}

	/**
	 * Logarithm of value to the given base.
	 */
	public static double log(double value, double base) {
		return Math.log(value) / Math.log(base);
	}

	public static double min(double a, double b) {
		return Math.min(a, b);
	}

	public static double max(double a, double b) {
		return Math.max(a, b);
	}

	/**
	 * Value limited to the range from min to max.
	 */
	public static double clamp(double value, double min, double max) {
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Rounds half up to a whole number: 2.5 gives 3, -2.5 gives -2.
	 */
	public static long round(double value) {
		return Math.round(value);
	}

	/**
	 * Rounds half up to the given number of decimals: round(3.14159, 2) gives 3.14.
	 */
	public static double round(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
	}

	public static long floor(double value) {
		return (long) Math.floor(value);
	}

	public static long ceil(double value) {
		return (long) Math.ceil(value);
	}

	/**
	 * -1, 0 or 1 by the sign of the value.
	 */
	public static double sign(double value) {
		return Math.signum(value);
	}

	/**
	 * Remainder of a divided by b that has the sign of b, so mod(-1, 5) gives 4.
	 */
	public static double mod(double a, double b) {
		double r = a % b;
		return (r != 0 && (r < 0) != (b < 0)) ? r + b : r;
	}

	public static double hypot(double x, double y) {
		return Math.hypot(x, y);
	}

	// Angles are in radians, as in java.lang.Math; toRadians and toDegrees convert.
	public static double sin(double radians) {
		return Math.sin(radians);
	}

	public static double cos(double radians) {
		return Math.cos(radians);
	}

	public static double tan(double radians) {
		return Math.tan(radians);
	}

	public static double asin(double value) {
		return Math.asin(value);
	}

	public static double acos(double value) {
		return Math.acos(value);
	}

	public static double atan(double value) {
		return Math.atan(value);
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}

	public static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	/**
	 * A random number from 0 (inclusive) to 1 (exclusive).
	 */
	public static double random() {
		return ThreadLocalRandom.current().nextDouble();
	}

	/**
	 * A random whole number from min to max, both included.
	 */
	public static long randomInt(long min, long max) {
		if (max < min) {
			long tmp = min;
			min = max;
			max = tmp;
		}
		return ThreadLocalRandom.current().nextLong(min, max + 1);
	}

	/**
	 * Percentage of part in total: percent(25, 200) gives 12.5.
	 */
	public static double percent(double part, double total) {
		return part / total * 100.0;
	}
}
