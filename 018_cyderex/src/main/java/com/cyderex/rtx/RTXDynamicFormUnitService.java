package com.cyderex.rtx;

/**
 * A unit that is a form only in some configurations.
 */
public interface RTXDynamicFormUnitService {

	boolean isFormBased();
}
