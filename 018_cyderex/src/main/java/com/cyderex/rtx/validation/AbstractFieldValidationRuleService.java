/*
 * Joins the shared rule base with the field-rule interface, so a field rule only needs to
 * implement validate(RTXField).
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * Base of the validation rules on a field.
 */
public abstract class AbstractFieldValidationRuleService extends AbstractValidationRuleService implements
		RTXFieldValidationRuleService {

	public AbstractFieldValidationRuleService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}
}
