/*
 * A validation property that names a stored procedure. The DatabaseIdExpr key, never instantiated
 * from outside, names the model property that ties it to a database.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A stored procedure property of a validation rule.
 */
public interface IStoredProcedureProperty extends IValidationProperty {

	final class DatabaseIdExpr implements IModelProperty {
		private DatabaseIdExpr() {
		}
	}
}
