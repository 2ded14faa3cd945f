/*
 * Collects static string helpers. Most delegate to Commons Lang StringUtils, whose documented null
 * handling they inherit. simpleFormat is implemented here. It walks the template once, filling
 * placeholders left to right, then appends unused arguments.
 */
package com.cyderex.commons.base;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public final class Strings2 {

	private Strings2() {
	}

	/**
	 * True when {@code s} is null, empty or only whitespace.
	 */
	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	/**
	 * The part after the last {@code separator}; empty when the separator is not found.
	 */
	public static String substringAfterLast(String s, String separator) {
		return StringUtils.substringAfterLast(s, separator);
	}

	/**
	 * The part before the last {@code separator}; {@code s} itself when the separator is not found.
	 */
	public static String substringBeforeLast(String s, String separator) {
		return StringUtils.substringBeforeLast(s, separator);
	}

	/**
	 * {@code s} with its first character in lower case.
	 */
	public static String uncapitalize(String s) {
		return StringUtils.uncapitalize(s);
	}

	/**
	 * Replaces each {@code %s} of {@code template} with the next argument in turn; arguments left
	 * over are appended in square brackets, e.g. ("%s of %s", 1) gives "1 of %s".
	 */
	public static String simpleFormat(String template, Object... args) {
		// A null array, as from passing (Object[]) null, counts as no arguments, and the template
		// is returned unchanged; a null template throws NullPointerException below.
		if (args == null) {
			args = new Object[0];
		}
		// Sixteen characters per argument is only a sizing guess for the builder.
		StringBuilder result = new StringBuilder(template.length() + 16 * args.length);
		int start = 0;
		int i = 0;
		while (i < args.length) {
			// The search runs on the template, never on the result, so a %s inside an inserted
			// argument is not replaced.
			int placeholder = template.indexOf("%s", start);
			if (placeholder == -1) {
				break;
			}
			// A null argument appends as "null".
			result.append(template, start, placeholder).append(args[i++]);
			start = placeholder + 2;
		}
		// Copies the rest of the template, including any %s that had no argument left.
		result.append(template, start, template.length());
		if (i < args.length) {
			// Example: ("%s", 1, 2, 3) fills the one placeholder with 1 and gives "1 [2, 3]".
			result.append(" [").append(args[i++]);
			while (i < args.length) {
				result.append(", ").append(args[i++]);
			}
			result.append(']');
		}
		return result.toString();
	}
}
