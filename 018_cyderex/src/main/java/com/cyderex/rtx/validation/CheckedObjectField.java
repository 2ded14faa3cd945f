/*
 * Adapts a form unit into one string field holding the keys of its checked rows, so validation
 * rules can treat the selection like any other field.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;

/**
 * The form field of a unit with check boxes (multi-choice index): the keys of the checked
 * rows, in the form property "&lt;unit id&gt;Checked".
 */
public class CheckedObjectField implements RTXFormUnitField {

	private final RTXFormUnitService unitService;

	public CheckedObjectField(RTXFormUnitService unitService) {
		this.unitService = unitService;
	}

	public String getId() {
		// Example: a unit with id "unit5" gives the field id "unit5Checked".
		return unitService.getId() + "Checked";
	}

	public String getName() {
		return unitService.getName();
	}

	public String getType() {
		return "string";
	}

	public boolean isLocalized() {
		return false;
	}

	public RTXFormUnitService getUnitService() {
		return unitService;
	}

	public String getIndexedListProperty() {
		return null;
	}
}
