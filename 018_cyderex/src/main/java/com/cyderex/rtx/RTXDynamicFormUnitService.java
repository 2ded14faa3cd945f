/*
 * Form unit that can report whether it acts as a form.
 */
package com.cyderex.rtx;

/**
 * A form unit that is a form only in some configurations (a power index with check boxes).
 */
public interface RTXDynamicFormUnitService extends RTXFormUnitService {

	boolean isFormBased();
}
