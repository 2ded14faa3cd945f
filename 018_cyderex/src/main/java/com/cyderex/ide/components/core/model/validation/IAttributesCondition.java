package com.cyderex.ide.components.core.model.validation;

/**
 * A condition of a validation rule's selector.
 */
public interface IAttributesCondition extends ISubElement {
}
