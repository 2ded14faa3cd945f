/*
 * A validation property of the entity kind. Its two nested classes cannot be instantiated from
 * outside and serve only as keys for its extra model properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A entity property of a validation rule.
 */
public interface IEntityProperty extends IValidationProperty {

	final class IncludeDerived implements IModelProperty {
		private IncludeDerived() {
		}
	}

	final class Removable implements IModelProperty {
		private Removable() {
		}
	}
}
