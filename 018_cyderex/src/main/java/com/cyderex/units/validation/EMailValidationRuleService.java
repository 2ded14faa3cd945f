/*
 * Checks that a field's value, turned into a string by BeanHelper.asString, has valid e-mail
 * syntax according to Commons Validator's GenericValidator; blank values are not checked and pass.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.dom4j.Element;

/**
 * Validation rule service that checks if the given value is a valid e-mail 
 * address.
 */
public class EMailValidationRuleService extends
		AbstractFieldValidationRuleService {

    public EMailValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
	}
    
	public NextValidationPolicy validate(RTXField field) throws RTXException {
		String email = BeanHelper.asString(field.getValue());
		// The blank test comes first, so a null, empty or whitespace-only value skips the syntax
		// check and returns CONTINUE without an error.
		if (!StringUtils.isBlank(email) && !GenericValidator.isEmail(email)) {	// E-mail check validator
			// The error carries only the rule's bundle key, with no message arguments.
			field.addError(getBundleKey());
            return NextValidationPolicy.SKIP;
		}
        return NextValidationPolicy.CONTINUE;
	}

}
