/*
 * The common shape of a rule and its sub-elements. Each has raw and normalized forms of an id
 * prefix, a name prefix and a label, its properties (all of them or filtered by type), its
 * sub-elements, and the rule it belongs to. So code can walk a rule's tree without knowing the
 * level.
 */
package com.cyderex.ide.components.core.model.validation;

import java.util.List;

import com.cyderex.mf.core.IModelElement;

/**
 * A validation rule or one of its sub-elements: it holds properties and sub-elements.
 */
public interface IValidationContainer extends IModelElement {

	String getIdPrefix();

	String getNamePrefix();

	String getLabel();

	String getNormalizedIdPrefix();

	String getNormalizedNamePrefix();

	String getNormalizedLabel();

	List<IValidationProperty> getPropertyList();

	<T extends IValidationProperty> List<T> getPropertyList(Class<T> type);

	ISubElement getSubElement(String name);

	List<ISubElement> getSubElementList();

	IValidationRule getValidationRule();
}
