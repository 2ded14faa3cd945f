/*
 * A validation property that refers to a file. The Extension class cannot be instantiated from
 * outside and only keys one of its model properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A file property of a validation rule.
 */
public interface IFileProperty extends IValidationProperty {

	final class Extension implements IModelProperty {
		private Extension() {
		}
	}
}
