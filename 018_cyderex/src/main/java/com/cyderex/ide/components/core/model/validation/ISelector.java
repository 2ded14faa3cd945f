/*
 * The selector sub-element of a validation rule. It has key classes for its Automatic and
 * DefaultPolicy properties, plus getters for one key condition, one attributes condition and one
 * relationship-role condition.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * A selector of a validation rule, with its conditions.
 */
public interface ISelector extends ISubElement {

	/** "true" when the rule adds the selector by itself. */
	final class Automatic implements IModelProperty {
		private Automatic() {
		}
	}

	final class DefaultPolicy implements IModelProperty {
		private DefaultPolicy() {
		}
	}

	/**
	 * The implementation returns null when the selector has no such condition, and the first one
	 * when it has several.
	 */
	IKeyCondition getKeyCondition();

	IAttributesCondition getAttributesCondition();

	IRelationshipRoleCondition getRelationshipRoleCondition();
}
