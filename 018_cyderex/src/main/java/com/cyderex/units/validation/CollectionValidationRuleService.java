/*
 * Checks whether a field's text value is, or is not, in an allowed set, according to the predicate
 * in or notIn. The set comes from one source, picked in this order: a Query element run through a
 * DataProvider over a Hibernate session; an Entity evaluated by a Selector with a required
 * AttributesCondition; or a fixed Values/Value list. When the fixed list is empty, the values are
 * read from the form context under the rule id plus ".values". For both query sources, the value
 * is first stored in the form context under the rule id plus "_value", and membership means a
 * result count above zero. Blank values pass without any lookup.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.vdb.Selector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class CollectionValidationRuleService extends AbstractFieldValidationRuleService
{
    /**
     * Sorted, unmodifiable set of the Value texts; with IgnoreCase it uses case-insensitive
     * ordering, so contains("ABC") matches a stored "abc".
     */
    private final Set values;

    private final boolean ignoreCase;

    private final String predicate;

    /**
     * Read for the Selector path; it matters only when there is no Query element.
     */
    private String entityId;

    /**
     * At most one of dataProvider and selector is set by the constructor, and a Query element
     * takes precedence over Entity.
     */
    protected DataProvider dataProvider;

    protected Selector selector;

    public CollectionValidationRuleService(String id, RTXManager mgr, Element descr) throws RTXException
    {
        super(id, mgr, descr);
        
        predicate = DescriptorHelper.getChildValue(descr, "Predicate", false, this);
        // Only the exact text "true" turns case folding on; "TRUE" or "yes" leave it off.
        ignoreCase = "true".equals(DescriptorHelper.getChildValue(descr, "IgnoreCase", false, this));
        TreeSet temp = ignoreCase ? new TreeSet(String.CASE_INSENSITIVE_ORDER) : new TreeSet();
        // Texts are added as written; duplicates collapse in the set, and with IgnoreCase so do
        // values that differ only in case.
        List valueElements = descr.selectNodes("Values/Value");
        for (Iterator i = valueElements.iterator(); i.hasNext();) {
            temp.add(((Element) i.next()).getText());
        }
        values = SetUtils.unmodifiableSet(temp);
        
        entityId = DescriptorHelper.getChildValue(descr, "Entity", false, this);
        Element queryElement = DescriptorHelper.getChild(descr, "Query", false, this);
        if (queryElement != null) {
            dataProvider = new DataProvider(queryElement, this);
        } else if (!StringUtils.isBlank(entityId)) {
            selector = new Selector(descr.element("Selector"), entityId, this);
            
            // AttributesCondition is required on the entity path; it is passed with the entity id
            // to the selector's prependAndCondition.
            Element valueCond = DescriptorHelper.getChild(descr, "AttributesCondition", true, this);
            selector.prependAndCondition(valueCond, entityId, this);
        }
    }

    public NextValidationPolicy validate(RTXField field) throws RTXException
    {
        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Validation Predicate: ").append(predicate)
                    .append(ignoreCase ? " ignore case" : "").toString());
        }

        String value = BeanHelper.asString(field.getValue());
        // Blank and null values return CONTINUE without consulting any source.
        if (StringUtils.isBlank(value)) {
            return NextValidationPolicy.CONTINUE;
        }

        RTXForm form = field.getForm();
        boolean validationOk = true;
        if (dataProvider != null) {
            // The key is the rule id plus "_value"; for example, rule id "country" gives
            // "country_value", set before the query runs.
            form.getFormContext().put(new StringBuffer(getId()).append("_value").toString(), value);
            validationOk = isDBValidValue(value, form.getFormContext(), form.getSessionContext());
        } else if (selector != null) {
            form.getFormContext().put(new StringBuffer(getId()).append("_value").toString(), value);
            validationOk = isVDBValidValue(value, form.getFormContext(), form.getSessionContext());
        } else {
            validationOk = isValidValue(value, form.getFormContext());
        }
        if (!validationOk) {
            // Without a custom message the key is the type name, a dot and the predicate, e.g.
            // <type>.in. The fixed-list path adds a values argument joined with ", ". The query
            // paths append ".query" to the key.
            String bundleKey = hasCustomErrorMessage() ? getBundleKey() : new StringBuffer(getTypeName()).append(".")
                    .append(predicate).toString();
            if (dataProvider == null && selector == null) {
                field.addError(bundleKey).arg("values", StringUtils.join(values, ", "));
            } else {
                field.addError(new StringBuffer(bundleKey).append(hasCustomErrorMessage() ? "" : ".query")
                        .toString());
            }
            return NextValidationPolicy.SKIP;
        } else {
            return NextValidationPolicy.CONTINUE;
        }
    }

    /**
     * When the configured set is empty, the allowed values come from the form context at
     * validation time, e.g. key "country.values". That runtime set is a plain HashSet, so
     * IgnoreCase has no effect on it. A predicate other than in or notIn returns false.
     */
    private boolean isValidValue(String value, Map formContext) {
        Set _values = values;
        if (_values.isEmpty()) {
            _values = new HashSet(Arrays.asList(BeanHelper.asStringArray(formContext.get(new StringBuffer(getId()).append(".values").toString()))));
        }

        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Validation Values: ").append(ArrayUtils.toString(values)).toString());
        }

        if (("in".equals(predicate) && _values.contains(value))
                || ("notIn".equals(predicate) && !_values.contains(value)))
        {
            return true;
        }

        return false;
    }

    private boolean isDBValidValue(String value, Map formContext, Map sessionContext) throws RTXException {
        // When isEmptyPolicyApplicable is true the check fails before any session is opened,
        // whatever the predicate.
        if (dataProvider.isEmptyPolicyApplicable(formContext, sessionContext)) {
            return false;
        }
        
        Session session = null;
        try {
            session = dataProvider.getHibernateService().openSession(formContext, sessionContext);
            // Only the row count is needed; in passes when it is above zero, notIn when it is zero
            // or less.
            long count = dataProvider.getCount(session, formContext, sessionContext);
            
            if (getLog().isDebugEnabled()) {
                logDebug(new StringBuffer("Query Result Count: ").append(count).toString());
            }

            if ("in".equals(predicate)) {
                return (count > 0);
            } else if ("notIn".equals(predicate)) {
                return (count <= 0);
            } else {
                // unexpected
                return false;
            }
        } catch (Throwable e) {
            // The error is logged and rethrown wrapped, so a database failure surfaces as an
            // exception, not as a validation error on the field.
            logError("Could not execute service", e);
            throw new RTXException(e);
        } finally {
            // Runs on success and on failure; a failure while closing is only logged, so it
            // doesn't replace the result or the original exception.
            try {
                session.close();
            } catch (Throwable e) {
                logError(new StringBuffer("Could not close the Hibernate session [").append(getId()).append("]").toString(), e);
            }
        }
    }

    private boolean isVDBValidValue(String value, Map formContext, Map sessionContext) throws RTXException {
        // When isEmptyPolicyApplicable is true the value fails without evaluating the selector,
        // for in and notIn alike.
        if (selector.isEmptyPolicyApplicable(formContext, sessionContext)) {
            return false;
        }
        
        // Only the size of the returned collection is used: any result passes in and fails notIn.
        int count = selector.evaluate(formContext, sessionContext, 1, this).size();
        if (getLog().isDebugEnabled()) {
            logDebug(new StringBuffer("Query Result Count: ").append(count).toString());
        }

        if ("in".equals(predicate)) {
            return (count > 0);
        } else if ("notIn".equals(predicate)) {
            return (count <= 0);
        } else {
            // unexpected
            return false;
        }
    }
}
