/*
 * Rejects a non-blank field value that fails GenericValidator.isCreditCard from Commons Validator.
 * On failure it adds the rule's bundle-key error and returns SKIP; otherwise, including for blank
 * input, it returns CONTINUE.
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

public class CreditCardValidationRuleService extends AbstractFieldValidationRuleService
{
    public CreditCardValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException
    {
        super(id, mgr, descr);
    }

    public NextValidationPolicy validate(RTXField field) throws RTXException
    {
        // The value is converted to a string first, so the card check sees only its text form.
        String cardNumber = BeanHelper.asString(field.getValue());
        // Blank input is never checked and falls through to CONTINUE.
        if (!StringUtils.isBlank(cardNumber) && !GenericValidator.isCreditCard(cardNumber)) {
            field.addError(getBundleKey());
            return NextValidationPolicy.SKIP;
        } else {
            return NextValidationPolicy.CONTINUE;
        }
    }
}
