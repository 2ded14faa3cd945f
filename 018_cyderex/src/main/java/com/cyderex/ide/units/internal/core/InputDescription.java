/*
 * Model node holding an input's name and its text description, both read once from one XML
 * element.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IInputDescription;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;

import org.dom4j.Element;

public class InputDescription extends AbstractUnitModelElement implements
		IInputDescription {
	private String name;
	private String descr;

	public InputDescription(Element elem, IUnitModel unitModel,
			IUnitModelElement parent) {
		super(unitModel, parent);
		// A missing name attribute becomes an empty string; the description is the element's text
		// content.
		name = elem.attributeValue("name", "");
		descr = elem.getText();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return descr;
	}
}
