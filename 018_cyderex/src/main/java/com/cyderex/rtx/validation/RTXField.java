/*
 * The view of one submitted field that rules work with: its raw input, its typed value, its
 * recorded errors and its validity, plus hooks to run a rule and to delocalize input.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;

/**
 * A field of a submitted form, as the validation rules see it.
 */
public interface RTXField extends RTXFormElement {

	String getName();

	RTXFormUnitService getUnitService();

	/** The text the user gave. */
	String getInputValue() throws RTXException;

	String[] getInputValues() throws RTXException;

	/** The value converted to the field's type. */
	Object getValue() throws RTXException;

	Object[] getValues() throws RTXException;

	void setValue(Object value) throws RTXException;

	/** Records an error on the field; the error takes further arguments. */
	ValidationError addError(String bundleKey) throws RTXException;

	boolean isValid();

	/**
	 * Runs one rule against this field; the returned policy tells the caller whether to run the
	 * field's remaining rules.
	 */
	NextValidationPolicy validateFor(RTXFieldValidationRuleService validationRule) throws RTXException;

	/** Turns the localized input into the canonical form; silent: no error on failure. */
	void delocalize(boolean silent) throws RTXException;
}
