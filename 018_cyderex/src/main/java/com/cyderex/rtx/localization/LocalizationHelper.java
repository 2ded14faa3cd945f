/*
 * Converts between canonical texts of the generic data types, their Java values and localized
 * display texts. getTypedValue parses a canonical text into a Boolean, Integer, Double, BigDecimal
 * or java.sql date type. getLocalizer returns a ValueLocalizer: its localize goes from canonical
 * text to typed value to locale text, and its delocalize parses locale text back into the typed
 * value.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The typed values of the generic data types (boolean, integer, float, decimal, date, time,
 * timestamp) and their localizers. Canonical texts: "true"/"false", Java number texts,
 * "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss[.f]".
 */
public final class LocalizationHelper {

	private static final List DATE_TIME_TYPES = Arrays.asList(new String[] {"date", "time", "timestamp"});

	private static final List LOCALIZED_TYPES = Arrays.asList(new String[] {"boolean", "integer", "float", "decimal",
			"date", "time", "timestamp"});

	private LocalizationHelper() {
	}

	public static boolean isDateTimeType(String type) {
		// The match is exact and case-sensitive; null gives false.
		return DATE_TIME_TYPES.contains(type);
	}

	public static boolean isLocalizedType(String type) {
		return LOCALIZED_TYPES.contains(type);
	}

	/** "true", "on", "yes", "1" (any case) are true. */
	public static boolean toBoolean(String value) {
		// BooleanUtils does not treat "1" as true, so "1" is checked separately.
		return "1".equals(value) || BooleanUtils.toBoolean(value);
	}

	/**
	 * @return the value of the canonical text as its type; the text itself for other types,
	 *         null for a blank text
	 */
	public static Object getTypedValue(String type, String canonical) throws RTXException {
		if (StringUtils.isBlank(canonical)) {
			return null;
		}
		// The text is trimmed for parsing, but an unknown type still gets back the untrimmed text.
		String v = canonical.trim();
		// NumberFormatException is an IllegalArgumentException, so bad numbers and bad dates both
		// end in the catch below.
		try {
			if ("boolean".equals(type)) return Boolean.valueOf(toBoolean(v));
			if ("integer".equals(type)) return Integer.valueOf(v);
			if ("float".equals(type)) return Double.valueOf(v);
			if ("decimal".equals(type)) return new BigDecimal(v);
			if ("date".equals(type)) return java.sql.Date.valueOf(v);
			if ("time".equals(type)) return java.sql.Time.valueOf(v);
			// A text of 10 characters is a bare yyyy-MM-dd date. " 00:00:00" is appended so that
			// Timestamp.valueOf accepts it as midnight.
			if ("timestamp".equals(type)) return java.sql.Timestamp.valueOf(v.length() == 10 ? v + " 00:00:00" : v);
		} catch (IllegalArgumentException e) {
			throw new RTXException("'" + canonical + "' is no " + type + " value", e);
		}
		return canonical;
	}

	/** The date of a canonical date, time or timestamp text. */
	public static Date getDateFor(String type, String canonical) throws RTXException {
		Object v = getTypedValue(type, canonical);
		// Types that are not date types give null.
		return v instanceof Date ? (Date) v : null;
	}

	/** The localizer of a generic type, null for types that are not localized. */
	public static ValueLocalizer getLocalizer(String type) {
		if ("boolean".equals(type)) return BOOLEAN;
		// Number and date localizers are built on each call and hold only their type; their
		// formats are also created inside each call.
		if ("integer".equals(type) || "float".equals(type) || "decimal".equals(type)) return new NumberLocalizer(type);
		if (isDateTimeType(type)) return new DateLocalizer(type);
		return null;
	}

	/** Pattern "yes|no": the texts of true and false; without a pattern "true"/"false". */
	private static final ValueLocalizer BOOLEAN = new ValueLocalizer() {
		public Object delocalize(String localized, Locale locale, String pattern) {
			if (pattern != null && pattern.indexOf('|') >= 0) {
				// With a pattern, only the text before '|' means true, ignoring case and
				// surrounding blanks. Any other text, including the false text, gives false.
				return Boolean.valueOf(StringUtils.substringBefore(pattern, "|").equalsIgnoreCase(StringUtils.trim(localized)));
			}
			return Boolean.valueOf(toBoolean(StringUtils.trim(localized)));
		}

		public String localize(String canonical, Locale locale, String pattern) {
			boolean b = toBoolean(canonical);
			if (pattern != null && pattern.indexOf('|') >= 0) {
				// The pattern "yes|no" turns canonical "true" into "yes" and "false" into "no".
				return b ? StringUtils.substringBefore(pattern, "|") : StringUtils.substringAfter(pattern, "|");
			}
			return String.valueOf(b);
		}
	};

	/** Pattern: a DecimalFormat pattern, with the symbols of the locale. */
	private static final class NumberLocalizer extends ValueLocalizer {
		private final String type;

		NumberLocalizer(String type) {
			this.type = type;
		}

		private NumberFormat format(Locale locale, String pattern) {
			Locale l = locale == null ? Locale.getDefault() : locale;
			// A blank pattern uses the locale's plain number format. A pattern keeps its own
			// layout but takes the locale's separators.
			DecimalFormat f = StringUtils.isBlank(pattern) ? (DecimalFormat) NumberFormat.getNumberInstance(l)
					: new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(l));
			// Parsing then yields a BigDecimal, so delocalize can treat the parsed Number as one.
			f.setParseBigDecimal(true);
			// Integer parsing stops at the decimal separator, so "12,5" under an Italian locale
			// ends at index 2 and is rejected by the length check in delocalize.
			if ("integer".equals(type)) f.setParseIntegerOnly(true);
			return f;
		}

		public Object delocalize(String localized, Locale locale, String pattern) throws RTXException {
			String s = StringUtils.trim(localized);
			ParsePosition pos = new ParsePosition(0);
			Number n = format(locale, pattern).parse(s, pos);
			// The whole trimmed text must be consumed: "12abc" parses 12 but stops at index 2, so
			// it is rejected.
			if (n == null || pos.getIndex() != s.length()) {
				throw new RTXException("'" + localized + "' is no " + type + " value");
			}
			BigDecimal d = (BigDecimal) n;
			if ("integer".equals(type)) {
				try {
					// intValueExact rejects values that have a fraction or lie outside the int
					// range.
					return Integer.valueOf(d.intValueExact());
				} catch (ArithmeticException e) {
					throw new RTXException("'" + localized + "' is no " + type + " value", e);
				}
			}
			if ("float".equals(type)) return Double.valueOf(d.doubleValue());
			return d;
		}

		public String localize(String canonical, Locale locale, String pattern) throws RTXException {
			Object v = getTypedValue(type, canonical);
			// A blank canonical text comes back as given.
			return v == null ? canonical : format(locale, pattern).format(v);
		}
	}

	/** Pattern: a SimpleDateFormat pattern; without one, the medium style of the locale. */
	private static final class DateLocalizer extends ValueLocalizer {
		private final String type;

		DateLocalizer(String type) {
			this.type = type;
		}

		private DateFormat format(Locale locale, String pattern) {
			Locale l = locale == null ? Locale.getDefault() : locale;
			DateFormat f;
			if (!StringUtils.isBlank(pattern)) f = new SimpleDateFormat(pattern, l);
			else if ("date".equals(type)) f = DateFormat.getDateInstance(DateFormat.MEDIUM, l);
			else if ("time".equals(type)) f = DateFormat.getTimeInstance(DateFormat.MEDIUM, l);
			else f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, l);
			// Parsing is strict, so out-of-range fields such as a month of 13 raise ParseException
			// instead of rolling over.
			f.setLenient(false);
			return f;
		}

		public Object delocalize(String localized, Locale locale, String pattern) throws RTXException {
			try {
				Date d = format(locale, pattern).parse(StringUtils.trim(localized));
				if ("date".equals(type)) return new java.sql.Date(d.getTime());
				if ("time".equals(type)) return new java.sql.Time(d.getTime());
				return new java.sql.Timestamp(d.getTime());
			} catch (ParseException e) {
				throw new RTXException("'" + localized + "' is no " + type + " value", e);
			}
		}

		public String localize(String canonical, Locale locale, String pattern) throws RTXException {
			Object v = getTypedValue(type, canonical);
			return v == null ? canonical : format(locale, pattern).format(v);
		}
	}
}
