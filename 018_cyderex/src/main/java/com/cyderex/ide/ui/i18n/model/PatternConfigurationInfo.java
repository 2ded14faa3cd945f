/*
 * Holds an editable copy of one locale-specific formatting setting: a value type, its Locale, a
 * date, time or boolean pattern, and number options kept as strings. Values come from an
 * IPatternConfiguration model element, from another instance, or from the JDK default formats for
 * a type and locale. Setters then change single fields, and equals compares every field except the
 * locale.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPatternConfiguration;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class PatternConfigurationInfo {

  /**
   * equals does not read this field, so two instances that differ only in locale compare equal.
   */
  private Locale locale;
  private String type;
  /**
   * The empty-string defaults keep fields that a type does not fill non-null, so equals can call
   * equals on them; for example, a "date" info leaves all three number fields as "".
   */
  private String pattern = "";
  private String maxDecimal = "";
  private String minDecimal = "";
  private String minInteger = "";
  private boolean useThousandSeparator;
  private boolean useNumberPattern;

  public PatternConfigurationInfo(IPatternConfiguration patternConf) {
    // The locale comes from the parent element, which must be an ILocale or the cast fails; its
    // language and country attributes build the Locale.
    ILocale localeElement = (ILocale) patternConf.getParentElement();
    locale = new Locale(localeElement.valueOf("@language"), localeElement.valueOf("@country"));
    type = patternConf.valueOf("@type");
    // Only the exact text "true" turns a flag on; any other value leaves it false.
    useNumberPattern = "true".equals(patternConf.valueOf("@useNumberPattern"));
    pattern = patternConf.valueOf("@pattern");
    maxDecimal = patternConf.valueOf("@maxDecimal");
    minDecimal = patternConf.valueOf("@minDecimal");
    minInteger = patternConf.valueOf("@minInteger");
    useThousandSeparator = "true".equals(patternConf.valueOf("@useThousandSeparator"));
  }

  /**
   * Locale and String are immutable and the setters replace references, so sharing them keeps this
   * copy independent of later edits to the source.
   */
  public PatternConfigurationInfo(PatternConfigurationInfo info) {
    this.locale = info.locale;
    this.type = info.type;
    this.pattern = info.pattern;
    this.maxDecimal = info.maxDecimal;
    this.minDecimal = info.minDecimal;
    this.minInteger = info.minInteger;
    this.useThousandSeparator = info.useThousandSeparator;
    this.useNumberPattern = info.useNumberPattern;
  }
  
  /**
   * Fills defaults from the JDK formats for the locale and sets only the fields that matter for
   * the type; useNumberPattern stays false. An unknown type throws IllegalArgumentException.
   */
  public PatternConfigurationInfo(String type, Locale locale) {
    this.locale = locale;
    this.type = type;
    if (type.equals("date")) {
      SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT,
          locale);
      this.pattern = StringUtils.defaultString(format.toPattern());
    } else if (type.equals("float") || type.equals("decimal")) {
      // Copies the locale's general number settings; common locales give maxDecimal "3",
      // minDecimal "0", minInteger "1" and grouping on.
      NumberFormat format = DecimalFormat.getInstance(locale);
      this.maxDecimal = Integer.toString(format.getMaximumFractionDigits());
      this.minDecimal = Integer.toString(format.getMinimumFractionDigits());
      this.minInteger = Integer.toString(format.getMinimumIntegerDigits());
      this.useThousandSeparator = format.isGroupingUsed();
    } else if (type.equals("integer")) {
      NumberFormat format = DecimalFormat.getInstance(locale);
      // setParseIntegerOnly affects only parsing, so minInteger and grouping match the float case,
      // while maxDecimal and minDecimal stay "".
      format.setParseIntegerOnly(true);
      this.minInteger = Integer.toString(format.getMinimumIntegerDigits());
      this.useThousandSeparator = format.isGroupingUsed();
    } else if (type.equals("time")) {
      SimpleDateFormat format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM,
          locale);
      this.pattern = StringUtils.defaultString(format.toPattern());
    } else if (type.equals("timestamp")) {
      SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT,
          DateFormat.MEDIUM, locale);
      this.pattern = StringUtils.defaultString(format.toPattern());
    } else if (type.equals("boolean")) {
      // Italian locales get "si|no" and every other language gets "yes|no", the two words split by
      // a pipe.
      if ("it".equals(locale.getLanguage())) {
        pattern = "si|no";
      } else {
        pattern = "yes|no";
      }
    } else {
      throw new IllegalArgumentException("Unsupported type: " + type);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PatternConfigurationInfo)) {
      return false;
    }
    PatternConfigurationInfo otherInfo = (PatternConfigurationInfo) obj;
    if (type.equals(otherInfo.type) && useNumberPattern == otherInfo.useNumberPattern && pattern.equals(otherInfo.pattern)
        && maxDecimal.equals(otherInfo.maxDecimal) && minDecimal.equals(otherInfo.minDecimal)
        && minInteger.equals(otherInfo.minInteger)
        && useThousandSeparator == otherInfo.useThousandSeparator) {
      return true;
    }
    return false;
  }
  
  public String getType() {
    return type;
  }

  public String getMaxDecimal() {
    return maxDecimal;
  }

  public void setMaxDecimal(String maxDecimal) {
    this.maxDecimal = maxDecimal;
  }

  public String getMinDecimal() {
    return minDecimal;
  }

  public void setMinDecimal(String minDecimal) {
    this.minDecimal = minDecimal;
  }

  public String getMinInteger() {
    return minInteger;
  }

  public void setMinInteger(String minInteger) {
    this.minInteger = minInteger;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public boolean isUseThousandSeparator() {
    return useThousandSeparator;
  }

  public void setUseThousandSeparator(boolean useThousandSeparator) {
    this.useThousandSeparator = useThousandSeparator;
  }

  public boolean isUseNumberPattern() {
    return useNumberPattern;
  }

  public void setUseNumberPattern(boolean useNumberPattern) {
    this.useNumberPattern = useNumberPattern;
  }

  public Locale getLocale() {
    return locale;
  }
  
  public void setLocale(Locale locale) {
    this.locale = locale;
  }
}
