/*
 * The base of every validation property kind. Each property has a description and an
 * enabled-condition text, and the AttributeName key names the model property that gives the
 * attribute holding its value.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;

/**
 * A property that a validation rule's elements have in the web model.
 */
public interface IValidationProperty extends IModelElement {

	/** The attribute of the web model element that holds the property's value. */
	final class AttributeName implements IModelProperty {
		private AttributeName() {
		}
	}

	String getDescriptionText();

	String getEnabledConditionText();
}
