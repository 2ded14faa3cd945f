/*
 * A filter used to pick the rules that fit an element. matches first checks the rule's type, then,
 * only for unit rules with a unit type given, checks the rule's unit contexts.
 */
package com.cyderex.ide.components.core.model.validation;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * What a validation rule must be to be added to an element: its type (a single field's rule or
 * a unit's rule) and, for unit rules, a unit type among its unit contexts (a rule without unit
 * contexts fits every unit type).
 */
public final class ValidationSearchCriteria {

	private final IValidationRule.Type.Value type;
	private final String unitTypeName;

	public ValidationSearchCriteria(IValidationRule.Type.Value type, String unitTypeName) {
		this.type = type;
		this.unitTypeName = unitTypeName;
	}

	public IValidationRule.Type.Value getType() {
		return type;
	}

	public String getUnitTypeName() {
		return unitTypeName;
	}

	public boolean matches(IValidationRule rule) {
		// A null type lets every rule type through, and then the context check below is skipped
		// too.
		if (type != null && !type.get().equals(rule.getType())) {
			return false;
		}
		if (type == IValidationRule.Type.Value.UNIT && unitTypeName != null) {
			// defaultString maps null to "", which splits into no tokens, so the rule fits. For
			// example, "list, form" splits into [list, form], which matches "form" but not "Form".
			String[] contexts = StringUtils.split(StringUtils.defaultString(rule.getUnitContexts()), " ,\t\r\n");
			return contexts.length == 0 || Arrays.asList(contexts).contains(unitTypeName);
		}
		return true;
	}
}
