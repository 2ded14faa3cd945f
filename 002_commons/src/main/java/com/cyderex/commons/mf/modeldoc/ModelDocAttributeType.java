/*
 * Names a group of documented attributes with a display label and two column header keys. The
 * two-argument constructor uses "Name" and "Value" as the keys, and any null argument becomes an
 * empty string. APPEARANCE is not final, so it can be reassigned.
 */
package com.cyderex.commons.mf.modeldoc;

import org.apache.commons.lang.StringUtils;

public final class ModelDocAttributeType {
	public static final ModelDocAttributeType GENERAL = new ModelDocAttributeType("GENERAL", "General properties");
	public static ModelDocAttributeType APPEARANCE = new ModelDocAttributeType("APPEARANCE", "Appearance");

	private final String name;
	public final String label;
	public final String nameColumnKey;
	public final String valueColumnKey;

	public ModelDocAttributeType(String name, String label) {
		this(name, label, "Name", "Value");
	}

	public ModelDocAttributeType(String name, String label, String nameColumnKey, String valueColumnKey) {
		this.name = StringUtils.defaultString(name);
		this.label = StringUtils.defaultString(label);
		this.nameColumnKey = StringUtils.defaultString(nameColumnKey);
		this.valueColumnKey = StringUtils.defaultString(valueColumnKey);
	}

	public String name() {
		return name;
	}

}
