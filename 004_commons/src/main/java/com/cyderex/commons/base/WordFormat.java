/*
 * Converts between formats in two steps. The receiver's split breaks the input into words. The
 * target's join lowercases each word and reassembles the words with the target's separators and
 * capitals. Each constant's behaviour is chosen by switches in split and join; LOWER_CAMEL and
 * UPPER_CAMEL share the camel-case split.
 */
package com.cyderex.commons.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Ways of writing a sequence of words, e.g. "save file" as saveFile, SaveFile, SAVE_FILE or
 * "Save file"; {@link #to(WordFormat, String)} converts between them.
 */
public enum WordFormat {

	/** saveFile */
	LOWER_CAMEL,

	/** SaveFile */
	UPPER_CAMEL,

	/** SAVE_FILE */
	UPPER_UNDERSCORE,

	/** Save file: words separated by spaces, only the first one capitalized */
	PHRASE;

	/**
	 * Converts {@code s}, written in this format, to {@code format}.
	 */
	public String to(WordFormat format, String s) {
		// When both formats are the same, the input is returned as it is, without normalizing;
		// "save_File" stays as it is.
		if (s == null || format == this) {
			return s;
		}
		return format.join(split(s));
	}

	private List<String> split(String s) {
		List<String> words = new ArrayList<String>();
		switch (this) {
		case UPPER_UNDERSCORE:
			splitOn('_', s, words);
			break;
		case PHRASE:
			splitOn(' ', s, words);
			break;
		default:
			// camel case: a word starts at each upper case letter
			int start = 0;
			// Starting at index 1 keeps a leading capital from producing an empty first word; each
			// capital starts a new word, so "URLPath" splits into U, R, L and Path.
			for (int i = 1; i < s.length(); i++) {
				if (Character.isUpperCase(s.charAt(i))) {
					words.add(s.substring(start, i));
					start = i;
				}
			}
			words.add(s.substring(start));
		}
		return words;
	}

	private static void splitOn(char separator, String s, List<String> words) {
		int start = 0;
		// Consecutive separators yield empty words: PHRASE "save  file", with two spaces, becomes
		// save, an empty word and file, which UPPER_UNDERSCORE joins as SAVE__FILE.
		for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
			words.add(s.substring(start, i));
			start = i + 1;
		}
		words.add(s.substring(start));
	}

	private String join(List<String> words) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < words.size(); i++) {
			// Lowercasing first means the input's case only matters for splitting; "save file" as
			// PHRASE becomes saveFile in LOWER_CAMEL.
			String word = words.get(i).toLowerCase();
			switch (this) {
			case UPPER_UNDERSCORE:
				result.append(i > 0 ? "_" : "").append(word.toUpperCase());
				break;
			case PHRASE:
				result.append(i > 0 ? " " : "").append(i == 0 ? capitalize(word) : word);
				break;
			case LOWER_CAMEL:
				result.append(i == 0 ? word : capitalize(word));
				break;
			default:
				result.append(capitalize(word));
			}
		}
		return result.toString();
	}

	private static String capitalize(String word) {
		// An empty word, from empty input or doubled separators, is returned unchanged instead of
		// failing on charAt.
		return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
	}
}
