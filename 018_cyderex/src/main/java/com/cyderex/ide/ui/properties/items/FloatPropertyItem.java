/*
 * Text property item whose shared, stateless validator accepts a blank value, a "${...}"
 * placeholder, or anything Float.parseFloat can read.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FloatPropertyItem extends TextFieldPropertyItem {

	private static final IPropertyValidator VALIDATOR = new IPropertyValidator() {
		@Override
		public String validate(List<IMFElement> models, IMFElement model,
				Object commonValue) {
			if (commonValue != null) {
				// The value is trimmed before every check, so "  2.5 " passes as 2.5.
				String txt = commonValue.toString().trim();
				if (StringUtils.isBlank(txt)) {
					return null;
				}
				// Text wrapped as "${name}" is accepted without parsing.
				if (txt != null && txt.startsWith("${") && txt.endsWith("}")) {
					return null;
				}
				try {
					// Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity";
					// "abc" fails and returns the message.
					Float.parseFloat(txt);
				} catch (Throwable e) {
					return "The entered value does not contain a parsable float";
				}
			}
			return null;
		}
	};

	public FloatPropertyItem(String id, String labelText, boolean readOnly,int externalEditorsCount) {
		super(id, labelText, readOnly, externalEditorsCount);
		setPropertyValidator(VALIDATOR);
	}

}
