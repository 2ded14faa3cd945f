package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelElement;

/**
 * A property that a validation rule's elements have in the web model.
 */
public interface IValidationProperty extends IModelElement {

	String getDescriptionText();

	String getEnabledConditionText();
}
