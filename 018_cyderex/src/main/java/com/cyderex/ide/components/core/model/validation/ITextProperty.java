/*
 * A text-valued validation property. Its three nested classes cannot be instantiated from outside
 * and serve only as keys for its move-to-file, content-type and element-name model properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A text property of a validation rule.
 */
public interface ITextProperty extends IValidationProperty {

	final class CanMoveToFile implements IModelProperty {
		private CanMoveToFile() {
		}
	}

	final class ContentType implements IModelProperty {
		private ContentType() {
		}
	}

	final class ElementName implements IModelProperty {
		private ElementName() {
		}
	}
}
