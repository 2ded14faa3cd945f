/*
 * Shared base for a validation rule and its sub elements. The prefix and label getters pass the
 * wrapped XML element to the unit type configuration helper. The normalized name prefix and label
 * also pass getModelName, so each subclass decides which name an empty value is derived from.
 * Property and sub element lists come from children, so they hold only model elements that
 * readChildren has already registered in the document, in document order.
 */
package com.cyderex.ide.components.internal.core;

import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.List;

import org.dom4j.Element;

/**
 * A validation rule or one of its sub elements. Prefixes and labels are normalized as those of
 * unit types: blanks collapsed, an empty name prefix or label derived from the element name.
 */
abstract class ValidationContainer extends ValidationModelElement implements IValidationContainer {

	ValidationContainer(Element elem, ValidationModelElement parent, Document document) {
		super(elem, parent, document);
	}

	/** The name the container's elements have in the web model. */
	abstract String getModelName();

	public String getIdPrefix() {
		return UnitTypeConfigurationHelper.getIdPrefix(elem);
	}

	public String getNamePrefix() {
		return UnitTypeConfigurationHelper.getNamePrefix(elem);
	}

	public String getLabel() {
		return UnitTypeConfigurationHelper.getLabel(elem);
	}

	public String getNormalizedIdPrefix() {
		return UnitTypeConfigurationHelper.getNormalizedIdPrefix(elem);
	}

	public String getNormalizedNamePrefix() {
		// getModelName is abstract and is called again on every call, so a subclass must be able
		// to answer it whenever a normalized getter is used; ValidationRule answers with its
		// folder name.
		return UnitTypeConfigurationHelper.getNormalizedNamePrefix(elem, getModelName());
	}

	public String getNormalizedLabel() {
		return UnitTypeConfigurationHelper.getNormalizedLabel(elem, getModelName());
	}

	public List<IValidationProperty> getPropertyList() {
		return children(IValidationProperty.class);
	}

	public <T extends IValidationProperty> List<T> getPropertyList(Class<T> type) {
		return children(type);
	}

	/** The sub element whose elements have the given name, or null. */
	public ISubElement getSubElement(String name) {
		// A linear scan over a fresh children list on each call. When two sub elements have the
		// same element name, the first in document order wins. A null name never matches, because
		// equals is called on the sub element's own name.
		for (ISubElement subElement : getSubElementList()) {
			if (subElement.getElementName().equals(name)) {
				return subElement;
			}
		}
		return null;
	}

	public List<ISubElement> getSubElementList() {
		return children(ISubElement.class);
	}
}
