/*
 * A Struts message whose key is the fully resolved text of a validation error, recomputed on each
 * getKey call. It looks up the error's BUNDLE_KEY text for the user's locale and fills each
 * "${name}" placeholder from the error: fieldName and unitName are themselves looked up as bundle
 * keys, and any other name takes the error's value for it.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.validation.ValidationError;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.PropertyMessageResources;
import org.apache.struts.util.RequestUtils;

public class ErrorMessage extends ActionMessage {
	private static final long serialVersionUID = 1L;
	
	private static final Pattern WILDCARD_MATCHER = Pattern.compile("\\$\\{[^\\}]+\\}");

	private final ValidationError error; 
	private final HttpServletRequest request;
	
	public ErrorMessage(ValidationError error, HttpServletRequest request) {
		// With the resource flag false, Struts uses the key as literal text, which is why getKey
		// returns the finished message.
		super("", false);
		this.error = error;
		this.request = request;
	}
	
	public String getKey() {
		return computeErrorMessage();
	}
	
	private String computeErrorMessage() {
		ServletContext servletContext = this.request.getSession().getServletContext();
		PropertyMessageResources res = (PropertyMessageResources) servletContext.getAttribute(Globals.MESSAGES_KEY);
		Locale locale = RequestUtils.getUserLocale(this.request, null);
		
		String msg = res.getMessage(locale, (String) error.get("BUNDLE_KEY"));
		if (! StringUtils.isBlank(msg)) {
			Matcher matcher = WILDCARD_MATCHER.matcher(msg);
			boolean result = matcher.find();
			if (result) {
				StringBuffer sb = new StringBuffer();
				do {
					String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
					String value = null;
					// A name whose lookup is blank is skipped, so its placeholder stays in the
					// text as written.
					if ("fieldName".equals(wildCard) || "unitName".equals(wildCard)) {
						String name = (String) error.get(wildCard);
						if (! StringUtils.isBlank(name)) {
							value = res.getMessage(locale, name);
							if (StringUtils.isBlank(value)) {
								result = matcher.find();
								continue;
							}
							// A missing-key result such as "???en.label.name???" loses its
							// trailing marks and everything up to the first dot, leaving
							// "label.name".
							if (value.startsWith("???") && value.endsWith("???")) {
								value = StringUtils.removeEnd(value, "???");
								value = StringUtils.substringAfter(value, ".");
							}
						}
					} else {
						// Without a value, the placeholder name itself is used, so "${max}"
						// becomes "max".
						value = StringUtils.defaultIfEmpty(ObjectUtils.toString(error.get(wildCard)), wildCard);
					}
					// Values are quoted so "$" and "\" in them are kept as literal text; a null
					// value becomes an empty string.
					matcher.appendReplacement(sb, Matcher.quoteReplacement(StringUtils.defaultString(value)));
					result = matcher.find();
				} while (result);
				matcher.appendTail(sb);
				msg = sb.toString();										
			}
		}
		return msg;
	}
}
