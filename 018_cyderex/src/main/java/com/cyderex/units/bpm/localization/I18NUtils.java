package com.cyderex.units.bpm.localization;

import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.model.Parameter;

import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.PropertyMessageResources;

/**
 * Static helpers that pick a locale and resolve message keys through the Struts message resources.
 */
public class I18NUtils {

	/**
	 * Gets the locale from the session context language and country, falling back to the default locale.
	 */
	@SuppressWarnings("rawtypes")
	public static Locale getLocale(Map sessionContext, RTXLocalizationService i18nService) {
		Locale result = null;
		if( sessionContext != null ) {
			String localeLanguageParam = BeanHelper.asString(sessionContext.get("LanguageISOCtxParam"));
			String localeCountryParam = BeanHelper.asString(sessionContext.get("CountryISOCtxParam"));

			// A language is required. A missing country becomes "", giving a language-only locale.
			if( !StringUtils.isBlank(localeLanguageParam) ) {
				result = new Locale(localeLanguageParam, StringUtils.defaultString(localeCountryParam));
			}
		}

		if( result == null ) {
			// The default is also used when sessionContext is null. In that case i18nService must
			// not be null.
			result = i18nService.getDefaultLocale();
		}

		return result;
	}

	/**
	 * Looks up the value as a message key; returns the value itself when no message is found.
	 */
	public static String localize(Object localized, Locale localeToUse, RTXManager rtxManager) {
		String result = BeanHelper.asString(localized);
		if( localeToUse == null ) {
			return result;
		}
		// Each missing piece (locale, servlet context, message resources) returns the raw value
		// unchanged.
		ServletContext servletContext = (ServletContext)rtxManager.getApplicationContext().get("SERVLET_CONTEXT");
		if( servletContext == null )  {
			return result;
		}
		PropertyMessageResources messages = (PropertyMessageResources)servletContext.getAttribute("org.apache.struts.action.MESSAGE");
		if( messages == null ) {
			return result;
		}
		String messageResult = messages.getMessage(localeToUse, result);
		// Struts returns an unknown key wrapped in "???" markers. That result counts as not found,
		// and the key itself is used.
		if( messageResult.startsWith("???") && messageResult.endsWith("???") ) {
			messageResult = result;
		}
		return  messageResult;
	}

	/**
	 * Converts a parameter value to a string; array values are joined with spaces.
	 *
	 * @param parameter The parameter about which is required to localize the value.
	 * @param value The parameter value to localize.
	 * @param localeToUse The locale to use.
	 * @return The string value of this parameter, or an empty string if the value is <code>null</code>.
	 */
	public static String localizeParameterValue(Parameter parameter, Object value, Locale localeToUse) {
		if( value == null ) {
			return "";
		}
		// Array elements are joined with single spaces, e.g. {"a","b"} gives "a b".
		if( value.getClass().isArray() ) {
			return StringUtils.join(BeanHelper.asStringArray(value), " ");
		}
		return value.toString();
	}
}
