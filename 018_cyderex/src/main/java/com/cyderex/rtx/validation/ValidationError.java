/*
 * Holds an error as one ordered map from reserved names and argument names to values, built by
 * chaining the setters after a bundle key.
 */
package com.cyderex.rtx.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error found by validation: the bundle key of its message ("BUNDLE_KEY"), the key of the
 * form property it belongs to ("ERROR_KEY"), the form element ("FORM_ELEMENT") and the
 * arguments of the message ("${name}" in the bundle text).
 */
public class ValidationError {

	private final Map values = new LinkedHashMap();

	public ValidationError(String bundleKey) {
		values.put("BUNDLE_KEY", bundleKey);
	}

	public ValidationError errorKey(String errorKey) {
		values.put("ERROR_KEY", errorKey);
		return this;
	}

	public ValidationError formElement(RTXFormElement element) {
		values.put("FORM_ELEMENT", element);
		return this;
	}

	public ValidationError arg(String name, Object value) {
		// An argument named BUNDLE_KEY, ERROR_KEY or FORM_ELEMENT replaces that reserved entry,
		// since all of them share one map.
		values.put(name, value);
		return this;
	}

	public Object get(String name) {
		return values.get(name);
	}

	/**
	 * Entries print in the order they were first set.
	 */
	public String toString() {
		return values.toString();
	}
}
