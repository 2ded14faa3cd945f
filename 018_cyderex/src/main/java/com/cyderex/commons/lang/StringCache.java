/*
 * Deduplicates strings by equality: the first instance seen for a value is returned for every
 * later equal value until clear.
 */
package com.cyderex.commons.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of each string value handed to it, so that equal values share one instance.
 */
public class StringCache {

	/**
	 * Key and value are the same instance; the map only grows until clear is called.
	 */
	private final Map<String, String> strings = new HashMap<String, String>();

	/**
	 * @return the instance kept for this value: the first one given, or null for null
	 */
	public String getInternedString(String value) {
		if (value == null) {
			return null;
		}
		String interned = strings.get(value);
		if (interned == null) {
			strings.put(value, value);
			interned = value;
		}
		return interned;
	}

	public void clear() {
		strings.clear();
	}
}
