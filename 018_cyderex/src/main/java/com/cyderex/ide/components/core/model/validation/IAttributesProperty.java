/*
 * A validation property of the attributes kind. The three nested classes have private constructors
 * and act only as keys for the model properties it carries, including whether extra attributes can
 * be imported.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A attributes property of a validation rule.
 */
public interface IAttributesProperty extends IValidationProperty {

	final class EntityIdExpr implements IModelProperty {
		private EntityIdExpr() {
		}
	}

	final class IncludeDerived implements IModelProperty {
		private IncludeDerived() {
		}
	}

	final class EnabledImportExtraAttributes implements IModelProperty {
		private EnabledImportExtraAttributes() {
		}
	}
}
