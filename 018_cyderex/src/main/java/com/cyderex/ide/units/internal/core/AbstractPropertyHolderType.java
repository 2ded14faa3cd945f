/*
 * Base for model elements whose properties are parsed from the children of one XML element.
 * loadProperties fills two views of the same objects: a list in document order and an index
 * grouped by property type. Subclasses call it themselves (ServiceDataProviderType does so in its
 * constructor), and both getters return empty results until it has run.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

abstract class AbstractPropertyHolderType extends AbstractUnitModelElement
		implements IUnitPropertyHolder {
	private List<IUnitProperty> props = new ArrayList<IUnitProperty>();
	/**
	 * Holds the same property objects as props, grouped by the Type mapped from each property's
	 * type name.
	 */
	private Map<IUnitProperty.Type, List<IUnitProperty>> propsByTypes = Collections
			.synchronizedMap(new HashMap<IUnitProperty.Type, List<IUnitProperty>>());

	AbstractPropertyHolderType(IUnitModel unitModel,
			IUnitModelElement parent) {
		super(unitModel, parent);
	}

	final void loadProperties(Element elem) {
		// A null element leaves any previously loaded properties in place instead of clearing
		// them.
		if (elem == null) {
			return;
		}

		// Reloading replaces the earlier results instead of appending to them.
		props.clear();
		propsByTypes.clear();

		for (Iterator<?> i = elem.elementIterator(); i.hasNext();) {
			Element childElem = (Element) i.next();
			String name = childElem.getName();
			// EnumProperty is tested first so that it gets the subclass that reads its items.
			// Other children count only if KNOWN_ELEMENTS lists their name, and the rest are
			// skipped.
			if ("EnumProperty".equals(name)) {
				props.add(new EnumProperty(childElem, getUnitModel(), this));
			} else if (IUnitProperty.KNOWN_ELEMENTS.contains(name)) {
				props.add(new UnitProperty(childElem, getUnitModel(), this));
			}
		}

		for (IUnitProperty prop : props) {
			IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES
					.get(prop.getType());
			List<IUnitProperty> typeProps = propsByTypes.get(type);
			if (typeProps == null) {
				typeProps = new ArrayList<IUnitProperty>();
				propsByTypes.put(type, typeProps);
			}
			typeProps.add(prop);
		}
	}

	public final List<IUnitProperty> getProperties() {
		// Returns a copy, so callers cannot alter the stored list.
		return new ArrayList<IUnitProperty>(props);
	}

	public final List<IUnitProperty> getProperties(IUnitProperty.Type type) {
		List<IUnitProperty> typeProps = propsByTypes.get(type);
		if (typeProps != null) {
			// The read-only view wraps the current group list; a later reload builds new lists, so
			// an old view keeps the old contents.
			return Collections.unmodifiableList(typeProps);
		} else {
			return Collections.emptyList();
		}
	}
}
