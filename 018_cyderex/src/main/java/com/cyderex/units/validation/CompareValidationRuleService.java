/*
 * Compares a field's value with either a literal Value or the value of another field named by
 * ValueField; ValueField wins when both are set. The other side is converted to the class of the
 * field value with ConvertUtils. The exceptions are today() and now() against a Date field, which
 * become midnight today as a java.sql.Date and the current time as a Timestamp. eq and neq use
 * equals, or a case-insensitive string match. lt, lteq, gt and gteq use compareTo and pass when
 * either side is null or blank. The error carries the comparison value and, for field comparisons,
 * the other field's name.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.ValidationError;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class CompareValidationRuleService extends AbstractFieldValidationRuleService
{
    /**
     * The two keywords are matched case-insensitively, and only when the field's own value is a
     * Date.
     */
    private static final String TODAY = "today()";

    private static final String NOW = "now()";

    private final String predicate;

    private final boolean ignoreCase;

    /**
     * Literal to compare with; the constructor throws when both this and comparisonField are
     * blank.
     */
    private final String comparisonValue;

    /**
     * Id of another element on the same form, resolved through getElementById at each validation.
     */
    private final String comparisonField;

    public CompareValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException
    {
        super(id, mgr, descr);
        
        // Predicate is required; any text other than eq, neq, lt, lteq, gt or gteq leaves
        // validationOk true, so the rule passes.
        predicate = DescriptorHelper.getChildValue(descr, "Predicate", true, this);
        ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr, "IgnoreCase", false, this));
        comparisonValue = DescriptorHelper.getChildValue(descr, "Value", false, this);
        comparisonField = DescriptorHelper.getChildValue(descr, "ValueField", false, this);
        if (StringUtils.isBlank(comparisonValue) && StringUtils.isBlank(comparisonField)) {
            throw new RTXException(new StringBuffer("At least 'Comparison Value' or 'Comparison Field' "
                    + "property must be specified for validation rule ").append(getName()).append("[").append(
                    getId()).append("]")
                    .toString());
        }
    }

    public NextValidationPolicy validate(RTXField f) throws RTXException
    {
        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Comparison Predicate: ").append(predicate).append(
                    ignoreCase ? " ignore case" : "").toString());
        }

        Object value = f.getValue();
        Object value2 = comparisonValue;
        if (!StringUtils.isBlank(comparisonField)) {
            RTXField field2 = (RTXField) f.getElementById(comparisonField);
            // The other field's value is taken as a string and then converted below in the same
            // way as a literal.
            value2 = BeanHelper.asString(field2.getValue());
            if (getLog().isDebugEnabled()) {
                logDebug(new StringBuffer("Comparison Field: ").append(field2).toString());
            }
        }

        // Conversion is skipped when either side is null; eq and neq then compare against null,
        // and the ordering predicates pass.
        if (value != null && value2 != null) {
            try {
                if (value instanceof Date && TODAY.equalsIgnoreCase(value2.toString())) {
                    // Rebuilt from year, month and day only, so for example 14:30 today becomes
                    // 00:00 today in the default time zone.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH));
                    value2 = new java.sql.Date(cal.getTimeInMillis());
                } else if (value instanceof Date && NOW.equalsIgnoreCase(value2.toString())) {
                    value2 = new Timestamp(System.currentTimeMillis());
                } else {
                    // For example, an Integer field with literal "42" gets Integer 42, so equals
                    // works across the two sides.
                    value2 = ConvertUtils.convert(value2.toString(), value.getClass());
                }
            } catch (Exception e) {
                // A conversion failure becomes an RTXException naming the value and the target
                // type.
                throw new RTXException(new StringBuffer("Incompatible comparison value '").append(value2).append(
                        "' for type '").append(value.getClass()).append("'").toString(), e);
            }
        }
        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Comparison Value: ").append(value2).toString());
        }

        boolean validationOk = true;
        if ("eq".equals(predicate)) {
            if (ignoreCase) {
                // ObjectUtils.toString turns null into "", so with IgnoreCase a null value equals
                // a blank comparison value.
                validationOk = StringUtils
                        .equalsIgnoreCase(ObjectUtils.toString(value), ObjectUtils.toString(value2));
            } else {
                // Without IgnoreCase, null equals only null.
                validationOk = ObjectUtils.equals(value, value2);
            }
        } else if ("neq".equals(predicate)) {
            if (ignoreCase) {
                validationOk = !StringUtils.equalsIgnoreCase(ObjectUtils.toString(value),
                        ObjectUtils.toString(value2));
            } else {
                validationOk = !ObjectUtils.equals(value, value2);
            }
        } else {
            // The ordering predicates skip the check entirely when either side is missing or
            // blank.
            if (value == null || StringUtils.isBlank(value.toString()) || value2 == null
                    || StringUtils.isBlank(value2.toString()))
            {
                return NextValidationPolicy.CONTINUE;
            }
            
            // workaround for numeric databinding where in some cases
            // numbers are binded as string
            try {
                if (value instanceof String && value instanceof String && NumberUtils.isNumber(value.toString())
                        && NumberUtils.isNumber(value2.toString()))
                {
                    // Both become BigDecimal, so "9" and "10" compare numerically as 9 < 10
                    // instead of as text, where "10" sorts before "9".
                    value = new BigDecimal(value.toString());
                    value2 = new BigDecimal(value2.toString());
                }
            } catch (Exception e) {
                // ignore exceptions
            }
            // A value that isn't Comparable is compared through its string form.
            Comparable c1 = value instanceof Comparable ? (Comparable) value : ObjectUtils.toString(value);
            Comparable c2 = value2 instanceof Comparable ? (Comparable) value2 : ObjectUtils.toString(value2);
            // Each predicate lists the compareTo signs it accepts: lt -1, lteq -1 or 0, gt 1, gteq
            // 1 or 0.
            if ("lt".equals(predicate)) {
                validationOk = compare(c1, -1, c2, -1);
            } else if ("lteq".equals(predicate)) {
                validationOk = compare(c1, -1, c2, 0);
            } else if ("gt".equals(predicate)) {
                validationOk = compare(c1, 1, c2, 1);
            } else if ("gteq".equals(predicate)) {
                validationOk = compare(c1, 1, c2, 0);
            }
        }

        if (!validationOk) {
            // Without a custom message the key is the type name, the predicate, and ".field" for
            // field comparisons, e.g. <type>.gteq.field.
            String bundleKey = hasCustomErrorMessage() ? getBundleKey() : new StringBuffer(getTypeName()).append(".")
                    .append(predicate).append(!StringUtils.isBlank(comparisonField) ? ".field" : "").toString();
            ValidationError error = f.addError(bundleKey).arg("value", value2);
            if (!StringUtils.isBlank(comparisonField)) {
                error.arg("otherFieldName", ((RTXField) f.getElementById(comparisonField)).getName());
            }
            return NextValidationPolicy.SKIP;
        } else {
            return NextValidationPolicy.CONTINUE;
        }
    }

    /**
     * Passes when the sign of the compareTo result equals i1 or i2. For example, lteq passes on -1 or 0.
     */
    private static boolean compare(Comparable c1, int i1, Comparable c2, int i2)
    {
        // signum reduces any compareTo result to -1, 0 or 1; for example, a result of -7 becomes
        // -1 before it is matched against i1 and i2.
        int signum = Integer.signum(c1.compareTo(c2));
        if (signum != i1 && signum != i2) {
            return false;
        }
        return true;
    }
}
