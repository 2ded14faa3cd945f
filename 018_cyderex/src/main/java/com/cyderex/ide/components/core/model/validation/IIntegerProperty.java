package com.cyderex.ide.components.core.model.validation;

/**
 * A integer property of a validation rule.
 */
public interface IIntegerProperty extends IValidationProperty {
}
