package com.cyderex.ide.components.core.model.validation;

/**
 * A field property of a validation rule.
 */
public interface IFieldProperty extends IValidationProperty {
}
