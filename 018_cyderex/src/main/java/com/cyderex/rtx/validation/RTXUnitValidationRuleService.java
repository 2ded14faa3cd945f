/*
 * A unit rule checks a whole form unit at once and returns whether later rules still run.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXService;

/**
 * A validation rule on a whole form unit.
 */
public interface RTXUnitValidationRuleService extends RTXService {

	NextValidationPolicy validate(RTXForm form, RTXFormUnitService unitService) throws RTXException;
}
