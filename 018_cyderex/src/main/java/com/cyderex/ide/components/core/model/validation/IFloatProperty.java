package com.cyderex.ide.components.core.model.validation;

/**
 * A float property of a validation rule.
 */
public interface IFloatProperty extends IValidationProperty {
}
