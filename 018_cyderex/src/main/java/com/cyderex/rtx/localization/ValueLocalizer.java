package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;

import java.util.Locale;

/**
 * Converts the values of one data type between their canonical text (as stored and passed
 * between units) and the text a user of a locale reads and types, following a pattern.
 */
public abstract class ValueLocalizer {

	/**
	 * @return the typed value of the localized text (its toString() is the canonical text)
	 */
	public abstract Object delocalize(String localized, Locale locale, String pattern) throws RTXException;

	/**
	 * @return the localized text of the canonical text
	 */
	public abstract String localize(String canonical, Locale locale, String pattern) throws RTXException;
}
