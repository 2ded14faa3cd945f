/*
 * Holds the bounds exactly as given: of does not check that min is at most max, and nothing here
 * compares them.
 */
package com.cyderex.commons.base;

/**
 * A closed range of comparable values, from {@link #min} to {@link #max} inclusive.
 */
public final class Range<T extends Comparable<? super T>> {

	public final T min;

	public final T max;

	private Range(T min, T max) {
		this.min = min;
		this.max = max;
	}

	public static <T extends Comparable<? super T>> Range<T> of(T min, T max) {
		return new Range<T>(min, max);
	}

	@Override
	public String toString() {
		// Reads as "8000-8100" in messages such as "No free port found in 8000-8100 range".
		return min + "-" + max;
	}
}
