/*
 * Attaches one shared validator to a text field item; the validator returns null for an accepted
 * value and an error message otherwise.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Text field holding a URL (e.g. a web service's WSDL URL). A value that is not a well-formed URL
 * is shown as an error; an empty value is accepted.
 */
public class URLPropertyItem extends TextFieldPropertyItem {

	private static final IPropertyValidator URL_VALIDATOR = new IPropertyValidator() {
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			// A null value counts as empty and surrounding spaces are trimmed, so a blank field
			// passes.
			String value = commonValue != null ? commonValue.toString().trim() : "";
			if (StringUtils.isEmpty(value)) {
				return null;
			}
			try {
				// java.net.URL only parses and opens no connection. A value with no scheme, such
				// as a bare host name, fails with a no-protocol message.
				new URL(value);
				return null;
			} catch (MalformedURLException e) {
				return "Invalid URL: " + e.getLocalizedMessage();
			}
		}
	};

	public URLPropertyItem(String attrName, String labelText, boolean readOnly, int externalEditorsCount) {
		super(attrName, labelText, readOnly, externalEditorsCount);
		setPropertyValidator(URL_VALIDATOR);
	}
}
