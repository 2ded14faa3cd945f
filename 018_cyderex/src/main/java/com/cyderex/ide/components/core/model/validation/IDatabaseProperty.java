package com.cyderex.ide.components.core.model.validation;

/**
 * A database property of a validation rule.
 */
public interface IDatabaseProperty extends IValidationProperty {
}
