/*
 * Joins the shared rule base with the unit-rule interface, so a unit rule only needs to implement
 * validate(form, unitService).
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * Base of the validation rules on a whole form unit.
 */
public abstract class AbstractUnitValidationRuleService extends AbstractValidationRuleService implements
		RTXUnitValidationRuleService {

	public AbstractUnitValidationRuleService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}
}
