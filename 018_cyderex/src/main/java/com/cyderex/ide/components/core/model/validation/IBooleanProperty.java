package com.cyderex.ide.components.core.model.validation;

/**
 * A boolean property of a validation rule.
 */
public interface IBooleanProperty extends IValidationProperty {
}
