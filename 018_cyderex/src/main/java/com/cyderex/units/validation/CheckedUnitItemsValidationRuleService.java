/*
 * Applies the same item-count check as the field rule, but to a form unit. It finds the unit's
 * first field whose id ends in "Checked" and resolves that id to the form's field. It then counts
 * that field's values. The count is compared with the required ItemCount by eq, min or max. A
 * failure puts the error, with the count as its itemCount argument, on the located form field and
 * returns SKIP.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractUnitValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXForm;

import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

public class CheckedUnitItemsValidationRuleService extends AbstractUnitValidationRuleService
{
    /**
     * Suffix that marks the unit field carrying the checked values; for example, an id
     * ordersChecked matches.
     */
    protected static String CHECKED_SUFFIX = "Checked";

    private final String predicate;

    private final int itemCount;

    public CheckedUnitItemsValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException
    {
        super(id, mgr, descr);
        
        predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
        String value = DescriptorHelper.getChildValue(descr, "ItemCount", true, this);
        try {
            itemCount = Integer.parseInt(value);
        } catch (Exception e) {
            throw new RTXException(
                    new StringBuffer("Invalid item count validation value '").append(value).append("'").toString(), e);
        }
    }

    public NextValidationPolicy validate(RTXForm form, RTXFormUnitService unitService) throws RTXException
    {
        RTXFormUnitField checkedItemField = null;
        // The scan stops at the first match in the unit's field order, so when a unit has two
        // fields ending in the suffix only the first is counted.
        for (Iterator i = unitService.getFields().iterator(); i.hasNext();) {
            RTXFormUnitField field = (RTXFormUnitField) i.next();
            if (field.getId().endsWith(CHECKED_SUFFIX)) {
                checkedItemField = field;
                break;
            }
        }
        // A unit without such a field is treated as a configuration error and thrown, not reported
        // as a validation error on the form.
        if (checkedItemField == null) {
            throw new RTXException(new StringBuffer("Unable to find checked items field (<unitId>")
                    .append(CHECKED_SUFFIX).append(")").toString());
        }

        // The unit field only supplies the id; the form's element with that id is what holds the
        // submitted values and receives the error.
        RTXField itemsField = (RTXField) form.getElementById(checkedItemField.getId());
        Object[] items = itemsField.getValues();

        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Checked Condition: ").append(predicate).append(" ").append(itemCount).toString());
            logDebug(new StringBuffer("Checked Items: ").append(ArrayUtils.toString(items)).toString());
        }

        // A null value array counts as zero; for example, eq 3 with nothing checked fails, and so
        // does min 1.
        int size = items == null ? 0 : items.length;
        boolean validationOk = true;
        if ("eq".equals(predicate)) {
            validationOk = size == itemCount;
        } else if ("min".equals(predicate)) {
            validationOk = (itemCount <= size);
        } else if ("max".equals(predicate)) {
            validationOk = (itemCount >= size);
        }
        if (!validationOk) {
            // The error goes on the checked-items field itself, with itemCount as an argument for
            // the message text.
            itemsField.addError(computeBundleKey()).arg("itemCount", Integer.toString(itemCount));
            return NextValidationPolicy.SKIP;
        } else {
            return NextValidationPolicy.CONTINUE;
        }
    }
    
    /**
     * A custom error message uses the rule's name as key; otherwise the key is
     * CheckedItemsValidationRule plus the predicate, e.g. CheckedItemsValidationRule.max.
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
