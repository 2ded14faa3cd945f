/*
 * Tests whether a field's value starts with, contains or ends with one of several comparison
 * tokens. The tokens come from a fixed value or from another field looked up by id. The
 * constructor reads the predicate, an optional "not" prefix, case handling and the comparison
 * source from the descriptor once. validate turns the field value into a string, splits the
 * comparison string into tokens, ORs the result for each token and may negate the outcome.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.ValidationError;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

/**
 * Compares the value of the given field with another value or another field to
 * assess the <i>startsWith</i>, <i>contains</i> and <i>endsWith</i> predicates.
 */
public class LikeValidationRuleService extends
		AbstractFieldValidationRuleService {

	/**
	 * Upper-cased predicate with a leading "not" removed, so "notContains" is stored as
	 * "CONTAINS".
	 */
	private final String predicate;

	private final boolean negate;

	private final boolean ignoreCase;

	private final String testValue;

	private final String testFieldId;

    /**
     * The predicate exactly as configured, "not" included, used to build the default message key.
     */
    private final String bundleSuffix;

	public LikeValidationRuleService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		String prp = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
        bundleSuffix = prp;
		predicate = StringUtils.removeStart(prp, "not").toUpperCase();
		negate = prp.startsWith("not");
		ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr,
				"IgnoreCase", false, this));

		testValue = DescriptorHelper.getChildValue(descr, "Value", false, this);
		testFieldId = DescriptorHelper.getChildValue(descr, "ValueField", false, this);

		// At least one comparison source must be non-blank, or the rule cannot be built.
		if (StringUtils.isBlank(testValue) && StringUtils.isBlank(testFieldId)) {
			throw new RTXException(
					"At least 'Comparison Value' or 'Comparison Field' property must be specified for validation rule "
							+ getName() + "[" + getId() + "]");
		}
	}

	public NextValidationPolicy validate(RTXField field) throws RTXException {
		if (getLog().isDebugEnabled()) {
			logDebug("Like Predicate: ".concat(predicate).concat(ignoreCase ? " ignore case" : ""));
		}
		
		Object typedValue = field.getValue();
		// Uploaded files and BLOB data are compared by their name, not by their content.
		if (typedValue instanceof FormFile) {
			typedValue = ((FormFile) typedValue).getFileName();
		} else if (typedValue instanceof RTXBLOBData) {
			typedValue = ((RTXBLOBData)typedValue).getName();
		}
		String value = BeanHelper.asString(typedValue);
		if (StringUtils.isBlank(value))
			return NextValidationPolicy.CONTINUE;

		String compareValue = testValue;

		// A configured ValueField takes precedence over Value, and its current value replaces the
		// fixed one; defaultString below turns a null into "".
		if (!StringUtils.isBlank(testFieldId)) {
			RTXField otherField = (RTXField) field.getElementById(testFieldId);
			compareValue = BeanHelper.asString(otherField.getValue());

			if (getLog().isDebugEnabled()) {
				logDebug("Like Field: ".concat(otherField.toString()));
			}
		}

		compareValue = StringUtils.defaultString(compareValue);
		if (getLog().isDebugEnabled()) {
			logDebug("Like Value: ".concat(compareValue));
		}

		// The original-case comparison string is kept for the error message, because upper-casing
		// may follow.
		String msgValue = compareValue;

		if (ignoreCase) {
			value = value.toUpperCase();
			compareValue = compareValue.toUpperCase();
		}

		boolean validationOk = false;
		// Splits on any comma, semicolon or pipe, dropping empty tokens. With ENDSWITH,
		// ignoreCase, value "report.pdf" and "pdf;doc", the value becomes "REPORT.PDF" and the
		// tokens become PDF and DOC; the first token matches, so validation passes. An empty
		// comparison string gives no tokens, so the result stays false.
		String[] tokens = StringUtils.split(compareValue, ",;|");
		// A predicate matching none of the three names leaves validationOk false for every token.
		for (int i = 0; i < tokens.length; i++) {
			if ("STARTSWITH".equals(predicate)) {
				validationOk |= value.startsWith(tokens[i]);
			} else if ("CONTAINS".equals(predicate)) {
				validationOk |= value.indexOf(tokens[i]) > -1;
			} else if ("ENDSWITH".equals(predicate)) {
                validationOk |= value.endsWith(tokens[i]);
			}
		}

		if (negate) {
			validationOk = !validationOk;
		}

		if (!validationOk) {
		    // Without a custom message, the key is the type name plus the raw predicate, with
		    // ".field" added when comparing against another field, for example
		    // "<type>.notContains.field".
		    String bundleKey = hasCustomErrorMessage() ? getBundleKey() : getTypeName() + "." + bundleSuffix + (StringUtils.isBlank(testFieldId) ? "" : ".field");
			ValidationError error = field.addError(bundleKey).
			        arg("value", msgValue);
			if (!StringUtils.isBlank(testFieldId)) {
		        error.arg("otherFieldName", ((RTXField) field.getElementById(testFieldId)).getName()); 
			}
		    return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

}
