/*
 * Reads the localization descriptor once into a default locale, a map from each declared locale to
 * its type patterns, and a map of Type elements by id, then answers every lookup from them.
 * getLocale picks the locale for a request. getLocalePatterns and getPattern resolve format
 * patterns by exact locale and then by language. getGenericType and getTypeName resolve sub-types
 * to their base type and display name. All state is built in the constructor and this class does
 * not change it afterwards.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The locales of the application and the patterns of its data types (service
 * "_localization"):
 *
 * <pre>
 * &lt;Localization defaultLocale="en_US" bundleStorage="file"&gt;
 *   &lt;Type id="email" generic="string" name="EMail"/&gt;
 *   &lt;Locale id="en_US"&gt;&lt;Pattern type="date"&gt;MM/dd/yyyy&lt;/Pattern&gt;&lt;/Locale&gt;
 * &lt;/Localization&gt;
 * </pre>
 *
 * The locale of a request is the one kept in the session context
 * ("com.cyderex.rtx.LOCALE"), else the first preferred locale of the user that the
 * application has, else the default one. With bundleStorage="database" the message bundle is
 * kept in a table (see BundleHelper: bundleDatabase, bundleTable).
 */
public class LocalizationService extends AbstractService implements RTXLocalizationService {

	private final Locale defaultLocale;

	/**
	 * Locale to its map of type id to pattern text, in declaration order; the language fallbacks
	 * scan it first to last.
	 */
	private final Map locales = new LinkedHashMap();

	/**
	 * Type id to its Type element; a repeated id keeps the last element.
	 */
	private final Map subTypes = new HashMap();

	public LocalizationService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
		String d = descr.attributeValue("defaultLocale");
		// Without the attribute the JVM default locale is used.
		defaultLocale = d == null ? Locale.getDefault() : LocaleUtils.toLocale(d);
		for (Iterator it = descr.elements("Locale").iterator(); it.hasNext();) {
			Element l = (Element) it.next();
			Map patterns = new LinkedHashMap();
			for (Iterator p = l.elements("Pattern").iterator(); p.hasNext();) {
				Element e = (Element) p.next();
				patterns.put(e.attributeValue("type"), e.getTextTrim());
			}
			// A repeated locale id replaces the earlier patterns but keeps the earlier position in
			// the order.
			locales.put(LocaleUtils.toLocale(l.attributeValue("id")), patterns);
		}
		for (Iterator it = descr.elements("Type").iterator(); it.hasNext();) {
			Element t = (Element) it.next();
			subTypes.put(t.attributeValue("id"), t);
		}
	}

	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * For each preferred entry in turn, an exact match wins over a language match before the next
	 * entry is tried: with en_US and fr_FR declared, preferred [de_DE, fr_CA] gives fr_FR. Entries
	 * that are not Locale objects are parsed from their text. pageId and localContext are not
	 * read.
	 */
	public Locale getLocale(String pageId, List preferred, Map localContext, Map sessionContext) {
		Object l = sessionContext == null ? null : sessionContext.get("com.cyderex.rtx.LOCALE");
		if (l instanceof Locale) {
			return (Locale) l;
		}
		for (Iterator it = preferred == null ? new ArrayList().iterator() : preferred.iterator(); it.hasNext();) {
			Object p = it.next();
			Locale pl = p instanceof Locale ? (Locale) p : LocaleUtils.toLocale(String.valueOf(p));
			if (locales.containsKey(pl)) {
				return pl;
			}
			for (Iterator k = locales.keySet().iterator(); k.hasNext();) {
				Locale a = (Locale) k.next();
				if (a.getLanguage().equals(pl.getLanguage())) {
					return a;
				}
			}
		}
		return defaultLocale;
	}

	public String getGenericType(String type) {
		Element t = (Element) subTypes.get(type);
		// A type with no Type element is its own generic type.
		return t == null ? type : t.attributeValue("generic");
	}

	public String getTypeName(String type) {
		Element t = (Element) subTypes.get(type);
		// Example: an undeclared type "email" gets the name "Email".
		return t != null && t.attributeValue("name") != null ? t.attributeValue("name") : StringUtils.capitalize(type);
	}

	/** The pattern of the type in the locale (or in its language), else of its generic type. */
	public String getPattern(String type, Locale locale) {
		Map patterns = getLocalePatterns(locale);
		String p = (String) patterns.get(type);
		// Only one level of fallback: for a sub-type "email" with generic "string", a locale
		// without an "email" pattern yields its "string" pattern; for a type that is its own
		// generic type, a missing pattern stays null.
		return p != null || getGenericType(type).equals(type) ? p : (String) patterns.get(getGenericType(type));
	}

	public Map getLocalePatterns(Locale locale) {
		Map p = (Map) locales.get(locale);
		if (p == null && locale != null) {
			for (Iterator it = locales.entrySet().iterator(); it.hasNext() && p == null;) {
				Map.Entry e = (Map.Entry) it.next();
				if (((Locale) e.getKey()).getLanguage().equals(locale.getLanguage())) {
					p = (Map) e.getValue();
				}
			}
		}
		// A null locale or no match gives a new empty map, so writes to it are lost; a match
		// returns the stored map itself.
		return p == null ? new HashMap() : p;
	}

	public Set getSubTypeIds() {
		return new LinkedHashSet(subTypes.keySet());
	}

	/** The locales the application has. */
	public Set getLocales() {
		return new LinkedHashSet(locales.keySet());
	}

	public String getBundleStorageType() {
		String s = getDescriptor().attributeValue("bundleStorage");
		return s == null ? "file" : s;
	}
}
