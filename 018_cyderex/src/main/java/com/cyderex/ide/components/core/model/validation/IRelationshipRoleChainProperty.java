/*
 * A validation property for a chain of relationship roles. Its three nested classes have private
 * constructors and act only as keys for its Removable, source-entity and target-entity model
 * properties.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A relationship role chain property of a validation rule.
 */
public interface IRelationshipRoleChainProperty extends IValidationProperty {

	final class Removable implements IModelProperty {
		private Removable() {
		}
	}

	final class SourceEntityIdExpr implements IModelProperty {
		private SourceEntityIdExpr() {
		}
	}

	final class TargetEntityIdExpr implements IModelProperty {
		private TargetEntityIdExpr() {
		}
	}
}
