/*
 * Checks how many values a multi-valued field holds against a configured count, using the
 * predicate eq, min or max. Both Predicate and ItemCount are required, and a count that is not an
 * integer makes construction fail. On failure, validate adds an error with the count as its
 * itemCount argument and returns SKIP; otherwise it returns CONTINUE.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class CheckedFieldItemsValidationRuleService extends AbstractFieldValidationRuleService
{
    /**
     * Compared against eq, min and max; any other text leaves validationOk true, so every field
     * passes.
     */
    private final String predicate;

    private final int itemCount;

    public CheckedFieldItemsValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException
    {
        super(id, mgr, descr);
        
        predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
        String value = DescriptorHelper.getChildValue(descr, "ItemCount", true, this);
        try {
            // A value such as "abc" makes parseInt throw, and the constructor rethrows with the
            // bad text in the message.
            itemCount = Integer.parseInt(value);
        } catch (Exception e) {
            throw new RTXException(new StringBuffer("Invalid item count validation value '").append(value).append("'")
                    .toString(), e);
        }
    }

    public NextValidationPolicy validate(RTXField field) throws RTXException
    {
        Object[] items = field.getValues();
        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Checked Condition: ").append(predicate).append(" ").append(itemCount).toString());
            logDebug(new StringBuffer("Checked Items: ").append(ArrayUtils.toString(items)).toString());
        }
        
        // A null value array counts as zero items, so min 1 fails for a field with nothing checked
        // while max 2 passes.
        int size = items == null ? 0 : items.length;
        boolean validationOk = true;
        if ("eq".equals(predicate)) {
            validationOk = size == itemCount;
        } else if ("min".equals(predicate)) {
            // min 2 with three items: 2 <= 3 passes; max 2 with three items: 2 >= 3 fails.
            validationOk = (itemCount <= size);
        } else if ("max".equals(predicate)) {
            validationOk = (itemCount >= size);
        }
        if (!validationOk) {
            field.addError(computeBundleKey()).arg("itemCount", Integer.toString(itemCount));
            return NextValidationPolicy.SKIP;
        } else {
            return NextValidationPolicy.CONTINUE;
        }
    }
    
    /**
     * With a custom error message the rule's name is the key; otherwise the key is the fixed
     * prefix plus the predicate, e.g. CheckedItemsValidationRule.min.
     */
    private String computeBundleKey()
    {
        String bundleKey = null;
        if (hasCustomErrorMessage()) {
            bundleKey = getName();
        } else {
            bundleKey = new StringBuffer("CheckedItemsValidationRule.").append(predicate).toString();
        }
        return bundleKey;
    }
}
