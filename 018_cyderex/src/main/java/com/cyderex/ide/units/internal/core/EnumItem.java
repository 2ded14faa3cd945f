/*
 * Holds the value and label read from an XML element's "value" and "label" attributes, tied to its
 * unit model and parent element. Missing attributes become empty strings, and toString returns the
 * value.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;

import org.dom4j.Element;

/**
 * One allowed value of an enumerated property, with its label.
 */
public class EnumItem extends AbstractUnitModelElement implements IEnumItem {
	private String value;
	private String label;

	public EnumItem(Element elem, IUnitModel unitModel, IUnitModelElement parent) {
		super(unitModel, parent);
		value = elem.attributeValue("value", "");
		label = elem.attributeValue("label", "");
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return value;
	}
}
