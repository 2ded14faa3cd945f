/*
 * Returned by every field and unit validation rule.
 */
package com.cyderex.rtx.validation;

/**
 * What a validation rule tells the validation of a field or form to do next: go on with the
 * next rules, or skip them.
 */
public enum NextValidationPolicy {
	CONTINUE, SKIP
}
