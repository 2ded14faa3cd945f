/*
 * A field rule checks one field and returns whether later rules still run.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

/**
 * A validation rule on a field.
 */
public interface RTXFieldValidationRuleService extends RTXService {

	NextValidationPolicy validate(RTXField field) throws RTXException;
}
