/*
 * Validates a form in two passes. The first walks the form tree and runs field rules on each field
 * of the form body and of every row of each container list. The second collects the unit services
 * behind the form's top-level elements and runs each unit's rules against the whole form. In any
 * rule list, a rule that returns SKIP stops the remaining rules for that field or unit. Failures
 * other than type errors are wrapped in an RTXException that names the failing rule and carries a
 * hint.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFieldContainerList;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXUnitValidationRuleService;
import com.cyderex.rtx.validation.TypeValidationException;
import com.cyderex.rtx.validation.ValidationSupport;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * This is an helper class that perform the form validation
 * 
 */
public final class FormValidator {

	/**
	 * This method perform validation of the form specified in RTXValidationContext
	 * 
	 * @param validationCtx the RTXValidationContext
	 * @throws RTXException whenever a JVM or RTX exception occurs
	 */
	public static void validate(ValidationContext validationCtx) throws RTXException {
		RTXForm form = validationCtx.getForm();
		// Field rules run first, so field errors are recorded and enabled fields hold delocalized
		// values before any unit rule runs.
		FormValidator.validate(form, validationCtx);
		// LinkedHashSet keeps units in order of first appearance and drops repeats, so a unit
		// owning several fields has its rules run once.
		Set formUnits = new LinkedHashSet();
		// Only direct children of the form are inspected here; fields inside list rows are reached
		// through their list instead.
		for (Iterator it = form.getChildren().iterator(); it.hasNext();) {
			RTXFormElement fe = (RTXFormElement) it.next();
			if (fe instanceof RTXField) {
				formUnits.add(((RTXField) fe).getUnitService());
			} else if (fe instanceof RTXFieldContainerList) {
				RTXFieldContainerList fcList = (RTXFieldContainerList) fe;
				// A container list's id is looked up as a service id, and only a service that is a
				// form unit is collected.
				RTXService service = validationCtx.rtx.getService(fcList.getId());
				if (service instanceof RTXFormUnitService)
				    formUnits.add(service);
			}
		}

		// Units run in the order their first element appears in the form's children.
		for (Iterator it = formUnits.iterator(); it.hasNext();) {
			RTXFormUnitService unitService = (RTXFormUnitService) it.next();
			validateUnit(unitService, validationCtx);
		}
	}

	/**
	 * Recursive descent: each row of a container list is itself a container, so nested lists are
	 * walked at any depth, and element kinds other than fields and lists are ignored.
	 */
	private static void validate(RTXFieldContainer fieldContainer, ValidationContext context) throws RTXException {
		for (Iterator it = fieldContainer.getChildren().iterator(); it.hasNext(); ) {
			RTXFormElement fe = (RTXFormElement) it.next();
			if (fe instanceof RTXField) {
				validateField((RTXField) fe, context);
			} else if (fe instanceof RTXFieldContainerList) {
				RTXFieldContainerList fcList = (RTXFieldContainerList) fe;
				for (int i=0, L=fcList.getSize(); i<L; ++i) {
					FormValidator.validate(fcList.getFieldContainerAt(i), context);
				}
			}
		}
	}

	private static void validateField(final RTXField field, final ValidationContext validationCtx) throws RTXException {
		// Declared outside the try so the catch block can name the rule that was running when the
		// failure happened; it stays null if the failure came before any rule.
		RTXFieldValidationRuleService vRule = null;
		try {
			final RTXFormUnitService unitService = field.getUnitService();
			final ValidationSupport validationSupport = unitService.getValidationSupport();
			// Fields whose unit has no validation support, or that are hidden in the form context,
			// are neither delocalized nor validated.
			if (validationSupport != null && validationSupport.isFieldVisible(field, field.getForm().getFormContext())) {
				if (validationSupport.isFieldValidationEnabled(field, validationCtx.linkId)) {
					// A non-silent delocalize records a type error on the field and throws
					// TypeValidationException, which the catch below absorbs, so no rule runs on
					// an unconvertible value.
					field.delocalize(false);
					List validationRules = validationSupport.getFieldValidationRules(field);
					for (Iterator ruleIterator = validationRules.iterator(); ruleIterator.hasNext();) {
						vRule = (RTXFieldValidationRuleService) ruleIterator.next();
						// Null entries in the rule list are passed over, and SKIP ends rule
						// processing for this field only.
						if (vRule != null && NextValidationPolicy.SKIP.equals(field.validateFor(vRule))) break;
					}
				} else {
					// With field validation disabled, the value is still converted, but a
					// conversion failure is swallowed without recording an error.
					field.delocalize(true);
				}
			}
		} catch (TypeValidationException tve) {
			// the type error has already been recorded on the field
		} catch (Exception e) {
			RTXException rtxe = new RTXException("Error occurred validating field '" + field.getName() + "[" + field.getId()
			    + "]'", e).setService(vRule);
			// The hint is picked by the rule's class name, which separates script-based rules from
			// plain Java rule services.
			if (vRule != null
			    && vRule.getClass().getName().equals("com.cyderex.units.validation.ScriptValidationRuleService"))
				rtxe.addHint("Check the validation rule Groovy script");
			else
				rtxe.addHint("Check the validation rule Java service: " + (vRule != null ? vRule.getClass() : null));
			throw rtxe;
		}
	}

	/**
	 * Unit rules receive the whole form plus the unit, and errors added during a rule are keyed to
	 * that unit by RTXFormImpl.validateFor.
	 */
	private static void validateUnit(RTXFormUnitService unitService, ValidationContext validationCtx) throws RTXException {
		ValidationSupport validationSupport = unitService.getValidationSupport();
		if (validationSupport != null && validationSupport.isUnitValidationEnabled(validationCtx.getForm(), validationCtx.linkId)) {
			RTXForm form = validationCtx.getForm();
			Iterator ruleIterator = validationSupport.getUnitValidationRules().iterator();
			while (ruleIterator.hasNext()) {
				RTXUnitValidationRuleService vRule = (RTXUnitValidationRuleService) ruleIterator.next();
				NextValidationPolicy nvp = form.validateFor(vRule, unitService);
				if (NextValidationPolicy.SKIP.equals(nvp)) {
					break;
				}
			}
		}
	}
}
