/*
 * One listed value of an enumerated property. The Value class is a key, never instantiated from
 * outside, that names the model property holding the value.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;

/**
 * A value of an enumerated property.
 */
public interface IEnumItem extends IModelElement {

	final class Value implements IModelProperty {
		private Value() {
		}
	}
}
