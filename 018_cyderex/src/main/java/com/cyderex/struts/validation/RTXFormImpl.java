/*
 * The top-level form element. Its children are the body fields followed by one container list per
 * indexed list property, and it collects every validation error raised by fields and unit rules.
 * It exposes the page id, module context, locale, form context and session context from the
 * validation context. While a unit rule runs, the current unit is held so that errors added during
 * the rule are keyed to that unit.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXFieldContainerList;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXUnitValidationRuleService;
import com.cyderex.rtx.validation.ValidationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;

/**
 * 
 * This class describes a form. A form has a collection of fields in its body and, in addition, a list of fields for
 * each bean stored in the lists bound to its indexed list properties.
 * 
 */
class RTXFormImpl extends RTXFieldContainerImpl implements RTXForm {

	private static final Log LOG = LogFactory.getLog(RTXForm.class);

	/**
	 * Errors are kept in the order they were added and are exposed only through a read-only view.
	 */
	private final List validationErrors;

	/**
	 * Non-null only while validateFor is running.
	 */
	private RTXFormUnitService _currentUnitService;

	public String getPageId() {
		return validationCtx.pageId;
	}

	public ModuleContext getModuleContext() {
		return (ModuleContext) validationCtx.request.getAttribute("mc");
	}

	RTXFormImpl(ValidationContext validationCtx) {
		super(validationCtx.formId, validationCtx.formBean, validationCtx);
		validationErrors = new ArrayList();
	}

	/**
	 * Outside a unit rule, no unit is set, so the error carries neither an error key nor a unit
	 * name.
	 */
	public ValidationError addError(String bundleKey) throws RTXException {
		ValidationError error = new ValidationError(bundleKey);
		if (_currentUnitService != null) {
			error.errorKey(_currentUnitService.getId());
			error.arg("unitName", _currentUnitService.getName());
		}
		error.formElement(this);
		validationErrors.add(error);
		if (LOG.isDebugEnabled())
			LOG.debug(LogHelper.getQualifier() + "Validation Error: " + error);
		return error;
	}

	public NextValidationPolicy validateFor(RTXUnitValidationRuleService validationRule, RTXFormUnitService unitService)
	    throws RTXException {
		try {
			// The finally block clears the unit and pops the service even when the rule throws, so
			// later addError calls are not keyed to a stale unit.
			_currentUnitService = unitService;
			ThreadLocalContext.pushService(validationRule.getId());
			if (LOG.isDebugEnabled()) {
				String logQualifier = LogHelper.getQualifier();
				LOG.debug(logQualifier + "Validation Rule: " + validationRule.getClass().getName() + "[name:"
				    + validationRule.getName() + "][id:" + validationRule.getId() + "]");
				LOG.debug(logQualifier + "Validating Unit: " + unitService.getClass() + "[name:" + unitService.getName()
				    + "][id:" + unitService.getId() + "]");
			}
			NextValidationPolicy nextValidationPolicy = validationRule.validate(this, unitService);
			if (LOG.isDebugEnabled()) {
				LOG.debug(LogHelper.getQualifier() + "NextValidationPolicy: " + nextValidationPolicy);
			}
			return nextValidationPolicy;
		} finally {
			_currentUnitService = null;
			ThreadLocalContext.popService();
		}
	}

	/**
	 * Used by fields to append their own already-built errors; unlike the other addError, it does
	 * not log.
	 */
	void addError(ValidationError error) {
		validationErrors.add(error);
	}

	public List getValidationErrors() {
		return ListUtils.unmodifiableList(validationErrors);
	}

	public Map getFormContext() {
		return validationCtx.formContext;
	}

	public Map getSessionContext() {
		return validationCtx.requestHelper.locateSessionContext(validationCtx.request);
	}

	public Locale getLocale() {
		return validationCtx.locale;
	}

	/**
	 * Body fields come first, followed by one list per indexed property in property order, and
	 * properties with no element are skipped.
	 */
	public List getChildren() throws RTXException {
		List result = new ArrayList(super.getChildren());
		for (Iterator iterator = validationCtx.getIndexedListProperties().iterator(); iterator.hasNext();) {
			String indexedListPropery = (String) iterator.next();
			RTXFormElement formElement = validationCtx.getFormElement(this, indexedListPropery);
			if (formElement != null) {
				result.add(formElement);
			}
		}
		return result;
	}

	/**
	 * An id of a body field gives a single element. Otherwise the first indexed property whose
	 * field ids contain the id is used, with one element per row in row order, so "qty" in a
	 * three-row list gives three elements. An unknown id gives an empty list.
	 */
	public List getFieldsById(String id) throws RTXException {
		List fields = new ArrayList();
		if (validationCtx.getFieldIds(this.getId()).contains(id)) {
			fields.add(this.getElementById(id));
		} else {
			String indexedProperty = null;
			for (Iterator indexIDs = validationCtx.getIndexedListProperties().iterator(); indexIDs.hasNext();) {
				String candidate = (String) indexIDs.next();
				if (validationCtx.getFieldIds(candidate).contains(id)) {
					indexedProperty = candidate;
					break;
				}
			}
			if (indexedProperty != null) {
				RTXFieldContainerList rowContainer = (RTXFieldContainerList) this.getElementById(indexedProperty);
				for (int i = 0, L = rowContainer.getSize(); i < L; ++i) {
					fields.add(rowContainer.getFieldContainerAt(i).getElementById(id));
				}
			}
		}
		return fields;
	}
}
