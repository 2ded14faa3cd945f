/*
 * A validation property that orders elements. The ElementsExpr class cannot be instantiated from
 * outside and only keys one of its model properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A ordering property of a validation rule.
 */
public interface IOrderingProperty extends IValidationProperty {

	final class ElementsExpr implements IModelProperty {
		private ElementsExpr() {
		}
	}
}
