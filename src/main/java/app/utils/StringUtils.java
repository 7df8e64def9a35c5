/*
 * Small text helpers shared by actions, logging and the doc generator: capitalising, cutting to a
 * length, left-padding, lenient number parsing, indenting the follow-up lines of multi-line log
 * text, counting occurrences and taking the text between two markers.
 */
package app.utils;

public class StringUtils {

	/**
	 * Upper-cases the first letter of every word (words are split at whitespace); the other
	 * letters are kept as they are. "key press v2" gives "Key Press V2".
	 */
	public static String capitalizeWords(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		boolean startOfWord = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				startOfWord = true;
				sb.append(c);
			} else if (startOfWord) {
				sb.append(Character.toUpperCase(c));
				startOfWord = false;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Upper-cases the first character and leaves the rest as it is.
	 */
	public static String capitalizeFirstLetter(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * Cuts text to at most maxLength characters, ending a cut text with "..." within that length.
	 */
	public static String limit(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		if (maxLength <= 3) {
			return text.substring(0, Math.max(maxLength, 0));
		}
		return text.substring(0, maxLength - 3) + "...";
	}

	/**
	 * Left-pads text with the pad string until it is at least length characters long:
	 * prefix("0", 3, "5") gives "005"; longer text is returned unchanged.
	 */
	public static String prefix(String pad, int length, String text) {
		if (text == null) {
			text = "";
		}
		if (pad == null || pad.isEmpty()) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		while (sb.length() + text.length() < length) {
			sb.append(pad);
		}
		return sb.toString() + text;
	}

	/**
	 * The trimmed text as an int, or the fallback when it is no whole number. A decimal number
	 * ("12.0") is truncated.
	 */
	public static int toInt(String text, int fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(text.trim());
			} catch (NumberFormatException e2) {
				return fallback;
			}
		}
	}

	/**
	 * The trimmed text as a double (a decimal comma is accepted), or the fallback.
	 */
	public static double toDouble(String text, double fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			return Double.parseDouble(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Indents multi-line text for a log: the first line gets firstLinePadding spaces and every
	 * following line indent spaces, so the lines stand under the text after the log line prefix.
	 */
	public static String padMultiline(String text, int firstLinePadding, int indent) {
		if (text == null) {
			return null;
		}
		String[] lines = text.split("\r?\n", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(" ".repeat(Math.max(i == 0 ? firstLinePadding : indent, 0)));
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/**
	 * How often token occurs in text, counting matches that do not overlap ("aaa" holds "aa"
	 * once). An empty or missing token or text counts 0.
	 */
	public static long countSubstringOccurrences(String text, String token) {
		if (text == null || token == null || text.isEmpty() || token.isEmpty()) {
			return 0;
		}
		long count = 0;
		int index = text.indexOf(token);
		while (index > -1) {
			count++;
			index = text.indexOf(token, index + token.length());
		}
		return count;
	}

	/**
	 * The text between the first start marker and the next end marker after it; without an end
	 * marker, the rest of the text. Empty when the start marker is missing.
	 */
	public static String parse(String text, String start, String end) {
		if (text == null || start == null) {
			return "";
		}
		int from = text.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		int to = (end == null || end.isEmpty()) ? -1 : text.indexOf(end, from);
		if (to < 0) {
			return text.substring(from);
		}
		return text.substring(from, to);
	}
}
