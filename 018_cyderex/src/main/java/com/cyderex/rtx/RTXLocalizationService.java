/*
 * Declares how the runtime picks the locale of a request and the display pattern of each localized
 * data type. Every question is asked by data type id: a type maps to a generic type, to a pattern
 * for each locale, and to a name used in message keys.
 */
package com.cyderex.rtx;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The locales of the application and the patterns of the localized data types.
 */
public interface RTXLocalizationService {

	Locale getDefaultLocale();

	/**
	 * The locale of a page for the request.
	 */
	Locale getLocale(String pageId, List alternatives, Map localContext, Map sessionContext) throws RTXException;

	/** The generic type (date, time, timestamp, integer, float, decimal, ...) of a data type. */
	String getGenericType(String type);

	/** The pattern of a data type in a locale. */
	String getPattern(String type, Locale locale) throws RTXException;

	/**
	 * All patterns for one locale at once, as a map whose keys and values the implementation
	 * defines.
	 */
	Map getLocalePatterns(Locale locale);

	Set getSubTypeIds();

	/** The name of a (sub)type, used in message keys ("EMail" for a type "email"). */
	String getTypeName(String type);

	String getBundleStorageType();
}
