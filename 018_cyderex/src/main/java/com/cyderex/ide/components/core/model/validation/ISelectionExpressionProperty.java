package com.cyderex.ide.components.core.model.validation;

/**
 * A selection expression property of a validation rule.
 */
public interface ISelectionExpressionProperty extends IValidationProperty {
}
