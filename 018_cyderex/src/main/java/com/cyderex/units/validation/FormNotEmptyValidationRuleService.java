/*
 * Requires at least one field of a form unit to hold non-blank input. It walks the unit's field
 * definitions in order, looks each one up in the form by id, and stops at the first non-blank
 * input. If none is found, the error is added to the form itself rather than to a field, and SKIP
 * is returned.
 */
package com.cyderex.units.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.validation.AbstractUnitValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXForm;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FormNotEmptyValidationRuleService extends
		AbstractUnitValidationRuleService {

	public FormNotEmptyValidationRuleService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);
	}

	@Override
	public NextValidationPolicy validate(RTXForm form,
			RTXFormUnitService unitService) throws RTXException {
		boolean hasVal = false;
		for (Iterator<?> i = unitService.getFields().iterator(); i.hasNext();) {
			// The iterator is raw, so each element is cast; an element of any other type would
			// throw ClassCastException.
			RTXFormUnitField f = (RTXFormUnitField) i.next();
			RTXField field = (RTXField)form.getElementById(f.getId());
			// Ids with no matching form element are ignored rather than failing, and
			// whitespace-only input counts as empty.
			if (field != null && !StringUtils.isBlank(field.getInputValue())) {
				hasVal = true;
				break;
			}
		}
		if (!hasVal) {
			form.addError(getBundleKey());
			return NextValidationPolicy.SKIP;
		}
		return NextValidationPolicy.CONTINUE;
	}

}
