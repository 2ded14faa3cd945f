/*
 * Only static helpers; the private constructor prevents instances.
 */
package com.cyderex.commons.base;

/**
 * Helpers on plain objects.
 */
public final class Objects2 {

	private Objects2() {
	}

	/**
	 * Returns {@code object} as a {@code type}, or null when it is null or not an instance of it.
	 */
	public static <T> T as(Object object, Class<T> type) {
		// isInstance is false for null, so null input yields null without a separate check.
		return type.isInstance(object) ? type.cast(object) : null;
	}
}
