/*
 * A validation property of the attribute kind. Its nested classes cannot be instantiated from
 * outside and serve only as keys that name extra model properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A attribute property of a validation rule.
 */
public interface IAttributeProperty extends IValidationProperty {

	final class EntityIdExpr implements IModelProperty {
		private EntityIdExpr() {
		}
	}

	final class IncludeDerived implements IModelProperty {
		private IncludeDerived() {
		}
	}
}
