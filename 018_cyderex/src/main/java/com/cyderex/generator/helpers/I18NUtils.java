/*
 * Derives locale-specific formatting strings from the PatternConfiguration children of a Locale
 * element. getLocalePattern maps the requested type to a base type, either directly or through a
 * DataModel SubType with that id. For date, time, timestamp and boolean it returns the stored
 * pattern; for decimal, float and integer it builds a DecimalFormat pattern from the digit and
 * grouping attributes. The other helpers read the project's default Locale, form an ISO-style code
 * and convert calendar patterns through one shared PatternConverter.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.WRCache;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class I18NUtils {

	private static PatternConverter patternConverter = new PatternConverter();

	private I18NUtils() {
		// static class
	}

	/**
	 * Returns the pattern text of the configuration with the given type, or an empty string when
	 * no such configuration exists or it has no pattern attribute.
	 */
	public static final String getBooleanValues(Element localeElem, String type) {
		Element patternConf = (Element) localeElem
				.selectSingleNode("PatternConfiguration[@type = '" + type + "']");
		if (patternConf == null)
			return "";
		return patternConf.attributeValue("pattern", "");
	}

	public static final String getCalendarPattern(String pattern) {
		return patternConverter.convert(pattern);
	}

	public static final Element getDefaultLocale(WRCache wr) {
		Element webProject = (Element) wr.getRequired("project");
		// valueOf gives an empty string when the attribute is missing, which is why the check is
		// against "" and not null.
		String defaultLocaleId = webProject.valueOf("WebModel/@defaultLocale");
		if (!defaultLocaleId.equals("")) {
			return (Element) webProject.selectSingleNode("WebModel/Locale[@id ='" + defaultLocaleId + "']");
		}
		// Also returned when no default is set. A default id with no matching Locale likewise
		// makes selectSingleNode return null.
		return null;
	}

	/**
	 * Example: language "en" with country "US" gives "en_US", and "fr" with no country gives "fr".
	 * A missing language gives "" even when a country is set.
	 */
	public static final String getISOCode(Element locale) {
		String lang = locale.attributeValue("language");
		if (StringUtils.isEmpty(lang))
			return "";
		String country = locale.attributeValue("country");
		if (StringUtils.isEmpty(country))
			return lang;
		return lang + '_' + country;
	}

	private static final String getLocaleDecimalPattern(Element patternConf, Locale locale) {
		// When useNumberPattern is "true", the explicit pattern wins and no locale formatting is
		// computed.
		if (patternConf.attributeValue("useNumberPattern", "").equals("true")) {
			return patternConf.attributeValue("pattern", "");
		}
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(locale);
		// NumberUtils.toInt turns a missing or non-numeric attribute into 0, so an absent limit
		// means zero digits. The maximum is set first, so a larger minimum then raises it.
		format.setMaximumFractionDigits(NumberUtils.toInt(patternConf.attributeValue("maxDecimal")));
		format.setMinimumFractionDigits(NumberUtils.toInt(patternConf.attributeValue("minDecimal")));

		format.setMinimumIntegerDigits(NumberUtils.toInt(patternConf.attributeValue("minInteger")));
		if (patternConf.attributeValue("useThousandSeparator", "").equals("true")) {
			// A grouping size of 3 with grouping on puts a separator every three digits. Otherwise
			// both are switched off so the pattern has no grouping symbol.
			format.setGroupingSize(3);
			format.setGroupingUsed(true);
		} else {
			format.setGroupingSize(0);
			format.setGroupingUsed(false);
		}
		// toPattern emits the settings with non-localized symbols. For example, minInteger 1,
		// minDecimal 2, maxDecimal 2 and separators on give "#,##0.00", and the same settings
		// without separators give "0.00".
		return format.toPattern();
	}

	private static final String getLocaleFloatPattern(Element patternConf, Locale locale) {
		if (patternConf.attributeValue("useNumberPattern", "").equals("true")) {
			return patternConf.attributeValue("pattern", "");
		}
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(locale);
		format.setMaximumFractionDigits(NumberUtils.toInt(patternConf.attributeValue("maxDecimal")));
		format.setMinimumFractionDigits(NumberUtils.toInt(patternConf.attributeValue("minDecimal")));

		format.setMinimumIntegerDigits(NumberUtils.toInt(patternConf.attributeValue("minInteger")));
		if (patternConf.attributeValue("useThousandSeparator", "").equals("true")) {
			format.setGroupingSize(3);
			format.setGroupingUsed(true);
		} else {
			format.setGroupingSize(0);
			format.setGroupingUsed(false);
		}
		return format.toPattern();
	}

	private static final String getLocaleIntegerPattern(Element patternConf, Locale locale) {
		if (patternConf.attributeValue("useNumberPattern", "").equals("true")) {
			return patternConf.attributeValue("pattern", "");
		}
		// The integer instance has no fraction digits, so only the minimum integer digits and
		// grouping are set. For example, minInteger 1 with separators on gives "#,##0".
		DecimalFormat format = (DecimalFormat) NumberFormat.getIntegerInstance(locale);
		format.setParseIntegerOnly(true);
		format.setMinimumIntegerDigits(NumberUtils.toInt(patternConf.attributeValue("minInteger", "")));
		if (patternConf.attributeValue("useThousandSeparator", "").equals("true")) {
			format.setGroupingSize(3);
			format.setGroupingUsed(true);
		} else {
			format.setGroupingSize(0);
			format.setGroupingUsed(false);
		}
		return format.toPattern();
	}

	public static final String getLocalePattern(Element localeElem, String type) {
		Element patternConf = (Element) localeElem
				.selectSingleNode("PatternConfiguration[@type = '" + type + "']");
		if (patternConf == null)
			return "";

		// Stays null unless the type itself, or the base type of a SubType with that id, is a
		// localized type. In that case the method returns "".
		String baseType = null;
		if (DataModelUtils.isLocalizedType(type)) {
			baseType = type;
		} else {
			// The absolute path searches from the document root, so the SubType is found wherever
			// localeElem sits in the WebProject document.
			Element subTypeElem = (Element) localeElem.selectSingleNode(
					"/WebProject/DataModel/SubType[@id = '" + type + "']");
			if (subTypeElem != null) {
				if (DataModelUtils.isLocalizedType(subTypeElem.attributeValue("type", ""))) {
					baseType = subTypeElem.attributeValue("type", "");
				}
			}
		}

		if (baseType == null)
			return "";

		if (baseType.equals("date") ||
				baseType.equals("time") ||
				baseType.equals("timestamp")) {
			return patternConf.attributeValue("pattern", "");
		} else if (baseType.equals("decimal")) {
			// A missing language or country becomes an empty string, giving a language-only or
			// root Locale.
			Locale locale = new Locale(localeElem.attributeValue(
					"language", ""), localeElem.attributeValue("country", ""));
			return getLocaleDecimalPattern(patternConf, locale);
		} else if (baseType.equals("float")) {
			Locale locale = new Locale(localeElem.attributeValue(
					"language", ""), localeElem.attributeValue("country", ""));
			return getLocaleFloatPattern(patternConf, locale);
		} else if (baseType.equals("integer")) {
			Locale locale = new Locale(localeElem.attributeValue(
					"language", ""), localeElem.attributeValue("country", ""));
			return getLocaleIntegerPattern(patternConf, locale);
		} else if (baseType.equals("boolean")) {
			return patternConf.attributeValue("pattern", "");
		}
		// Any other base type yields an empty pattern.
		return "";
	}
}
