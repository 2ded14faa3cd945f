/*
 * Fails a field whose raw input string is null, empty or whitespace only, recording the rule's
 * bundle key on the field and returning SKIP; any other input returns CONTINUE.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Checks if the value of the given field is {@code null} or blank.
 */
public class MandatoryValidationRuleService extends
		AbstractFieldValidationRuleService {

    public MandatoryValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
    }
    
	@Override
	public NextValidationPolicy validate(RTXField field) throws RTXException {
		// Tests the input string as entered, not the converted value returned by getValue.
		if (StringUtils.isBlank(field.getInputValue())) {
			field.addError(getBundleKey());
            return NextValidationPolicy.SKIP;
		}
        return NextValidationPolicy.CONTINUE;
	}

}
