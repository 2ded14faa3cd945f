/*
 * A validation property holding a list. The ElementName class cannot be instantiated from outside
 * and only keys one of its model properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A list property of a validation rule.
 */
public interface IListProperty extends IValidationProperty {

	final class ElementName implements IModelProperty {
		private ElementName() {
		}
	}
}
