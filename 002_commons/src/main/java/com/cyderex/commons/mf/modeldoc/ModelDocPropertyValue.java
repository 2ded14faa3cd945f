/*
 * Immutable display value pairing text with a style class name; nulls become empty strings and the
 * class name is trimmed.
 */
package com.cyderex.commons.mf.modeldoc;

import org.apache.commons.lang.StringUtils;

public class ModelDocPropertyValue {
	

	public static final ModelDocPropertyValue EMPTY = new ModelDocPropertyValue("", "");

	public final String value;
	public final String className;

	/**
	 * Prefix placed before an element's XPath to build a value.
	 */
	public static final String XPATH_EXPRESSION = "@XPATH_EXPRESSION@";
	
	public ModelDocPropertyValue(String value, String className) {
		this.value = StringUtils.defaultString(value);
		this.className = StringUtils.defaultString(className).trim();
	}
	
	public ModelDocPropertyValue(String value) {
		this(value, "");
	}

}
