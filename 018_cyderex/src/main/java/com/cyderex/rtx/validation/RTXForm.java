/*
 * The root element of a submitted form, carrying the page, module, form and session context, the
 * chosen locale and the error list that rules add to.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A submitted form: its fields, its context and the errors found.
 */
public interface RTXForm extends RTXFieldContainer {

	String getPageId();

	ModuleContext getModuleContext();

	Map getFormContext();

	Map getSessionContext();

	Locale getLocale();

	ValidationError addError(String bundleKey) throws RTXException;

	List getValidationErrors();

	/** The fields with this id, in the form and in each row of a list. */
	List getFieldsById(String id) throws RTXException;

	/**
	 * Runs one unit rule for the given unit; the policy tells whether later unit rules run.
	 */
	NextValidationPolicy validateFor(RTXUnitValidationRuleService validationRule, RTXFormUnitService unitService)
			throws RTXException;
}
