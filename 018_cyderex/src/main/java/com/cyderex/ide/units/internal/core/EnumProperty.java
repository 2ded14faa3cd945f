/*
 * Property whose allowed values are the EnumItem children of its XML element. The superclass reads
 * the property itself, and this class keeps the items in document order.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEnumProperty;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class EnumProperty extends UnitProperty implements IEnumProperty {
	private List<IEnumItem> items = new ArrayList<IEnumItem>();

	public EnumProperty(Element elem, IUnitModel unitModel,
			IUnitModelElement parent) {
		super(elem, unitModel, parent);

		// Children with other names, such as Description or IsEnabled, are ignored here.
		for (Iterator i = elem.elementIterator(); i.hasNext();) {
			Element childElem = (Element) i.next();
			String name = childElem.getName();
			if ("EnumItem".equals(name)) {
				items.add(new EnumItem(childElem, unitModel, this));
			}
		}
	}

	public List<IEnumItem> getItems() {
		// Returns a copy, so the item list cannot be changed from outside.
		return new ArrayList<IEnumItem>(items);
	}
}
