/*
 * Reads a warning preference from an XML element: key attribute, the element's string value as
 * label, and a severity.
 */
package com.cyderex.ide.units.core;

import org.dom4j.Element;

public class UnitWarningPreference {
	public enum Severity {
		ERROR,
		WARNING,
		IGNORE
	};
	
	private String key;
	private String label;
	private Severity severity;
	public UnitWarningPreference(Element elem) {
		super();
		key = elem.attributeValue("key", "");
		label = elem.valueOf(".");
		// A missing, empty or unknown severity name, including lowercase spellings, makes valueOf
		// throw, so severity falls back to WARNING.
		try {			
			severity = Severity.valueOf(elem.attributeValue("severity", ""));
		} catch(IllegalArgumentException e) {
			severity = Severity.WARNING;
		}			
	}

	public String getKey() {
		return key;
	}
	
	public String getLabel() {
		return label;
	}
	
	public Severity getSeverity() {
		return severity;
	}
}
