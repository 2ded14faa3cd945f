/*
 * Static helpers for the Struts validator checks of generated forms: reading bean properties as
 * text, mapping a localized "x_locale" field onto its canonical "x" property, and adding a field's
 * error message. delocalizeField reads the typed text, gets a converter for the field's data type
 * through the RTX manager held in the servlet context, and writes the result through setField.
 * Reflective failures are swallowed, giving null or leaving the bean unchanged.
 */
package com.cyderex.struts.validator;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.Form;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.commons.validator.util.ValidatorUtils;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.validator.Resources;

/**
 * Helps the Struts validator checks of the generated forms. A localized field has two
 * properties: "x_locale" with the text the user typed and "x" with the canonical value.
 */
public final class WRValidatorHelper {

	private static final String LOCALE_SUFFIX = "_locale";

	private WRValidatorHelper() {
	}

	public static String getValueAsString(Object bean, Field field) {
		return getValueAsString(bean, field.getProperty());
	}

	public static String getValueAsString(Object bean, String property) {
		return ValidatorUtils.getValueAsString(bean, property);
	}

	/** The canonical value of the field (of "x" for "x_locale"). */
	public static String getNonLocalizedValueAsString(Object bean, Field field) {
		// removeEnd strips only a trailing "_locale": "price_locale" reads "price", and a plain
		// "price" field reads itself.
		return getValueAsString(bean, StringUtils.removeEnd(field.getProperty(), LOCALE_SUFFIX));
	}

	/** The values of a property as texts (an array, a collection or one value). */
	public static String[] getArrayProperty(Object bean, String property) {
		try {
			return BeanHelper.asStringArray(PropertyUtils.getProperty(bean, property));
		} catch (Exception e) {
			// Any failure, such as a missing or unreadable property, gives null instead of an
			// exception, so callers must test for null.
			return null;
		}
	}

	/** Sets the canonical property of the field (of "x" for "x_locale") to the value. */
	public static void setField(Object bean, String property, Object value) {
		try {
			// The value is passed as its toString text for BeanUtils to convert to the property's
			// type; null stays null.
			BeanUtils.setProperty(bean, StringUtils.removeEnd(property, LOCALE_SUFFIX), value == null ? null : value.toString());
		} catch (Exception e) {
			// a bean without the canonical property keeps its values
		}
	}

	/**
	 * Turns the localized text of the field into its canonical value (with the field's
	 * "dataType" and "pattern" variables, or the pattern of the locale); text that cannot be
	 * read is copied as it is.
	 */
	public static void delocalizeField(Object bean, Field field, HttpServletRequest request) {
		if (!field.getProperty().endsWith(LOCALE_SUFFIX)) {
			return;
		}
		String value = getValueAsString(bean, field);
		try {
			Locale locale = RequestUtils.getUserLocale(request, null);
			// If no RTX manager is stored under this key the cast gives null, the next call fails,
			// and the catch copies the text unchanged.
			RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
			String type = field.getVarValue("dataType");
			String generic = mgr.getLocalizationService().getGenericType(type);
			String pattern = field.getVarValue("pattern");
			// A pattern variable on the field wins; only a blank one falls back to the locale's
			// pattern for the data type.
			if (StringUtils.isBlank(pattern)) {
				pattern = mgr.getLocalizationService().getPattern(type, locale);
			}
			ValueLocalizer localizer = LocalizationHelper.getLocalizer(generic);
			// Blank text and types without a localizer are copied as typed, so an empty field
			// stays empty instead of failing to parse.
			setField(bean, field.getProperty(), localizer == null || StringUtils.isBlank(value) ? value
					: localizer.delocalize(value, locale, pattern));
		} catch (Exception e) {
			// Parse or lookup failures copy the raw text to the canonical property, so later
			// checks still see what the user typed.
			setField(bean, field.getProperty(), value);
		}
	}

	/** The field of the form being validated with the property, null if none. */
	public static Field getFieldConfig(Validator validator, String property) {
		Form form = (Form) validator.getParameterValue(Validator.FORM_PARAM);
		return form == null ? null : form.getField(property);
	}

	/** The properties of the bean. */
	public static Map describe(Object bean) {
		try {
			return PropertyUtils.describe(bean);
		} catch (Exception e) {
			return null;
		}
	}

	public static void addError(ValidatorAction va, Field field, ActionMessages errors, Validator validator,
			HttpServletRequest request) {
		errors.add(field.getKey(), Resources.getActionMessage(validator, request, va, field));
	}
}
