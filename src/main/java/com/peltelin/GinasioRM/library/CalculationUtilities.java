package com.peltelin.GinasioRM.library;

import java.util.Locale;

/**
 * Conversions of the card readers' tags between hexadecimal text and numbers.
 */
public final class CalculationUtilities {

	private CalculationUtilities() {
	}

	/**
	 * Hexadecimal card text to its value. Blanks, control characters and the
	 * "," terminator around the tag are ignored; anything else that is not
	 * hexadecimal gives a NumberFormatException.
	 */
	public static long hex2decimal(String s) {
		if (s == null) {
			throw new NumberFormatException("null");
		}
		int start = 0, end = s.length();
		while (start < end && (s.charAt(start) <= ' ' || s.charAt(start) == ',')) {
			start++;
		}
		while (end > start && (s.charAt(end - 1) <= ' ' || s.charAt(end - 1) == ',')) {
			end--;
		}
		String hex = s.substring(start, end);
		if (hex.isEmpty() || hex.length() > 16) {
			throw new NumberFormatException(s);
		}
		for (int i = 0; i < hex.length(); i++) {
			if (Character.digit(hex.charAt(i), 16) < 0) {
				throw new NumberFormatException(s);
			}
		}
		long value = Long.parseUnsignedLong(hex, 16);
		if (value < 0) {
			throw new NumberFormatException(s);
		}
		return value;
	}

	/** A value to upper-case hexadecimal text, without prefix or padding. */
	public static String decimal2hex(long d) {
		if (d < 0) {
			throw new NumberFormatException(String.valueOf(d));
		}
		return Long.toHexString(d).toUpperCase(Locale.ROOT);
	}
}
