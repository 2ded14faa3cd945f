/*
 * Created only through of, since the constructor is private; the final fields fix which objects
 * are held, not the state of those objects.
 */
package com.cyderex.commons.base;

/**
 * Two values held together, read through the public fields {@link #first} and {@link #second}.
 */
public final class ImmutablePair<A, B> {

	public final A first;

	public final B second;

	private ImmutablePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> ImmutablePair<A, B> of(A first, B second) {
		return new ImmutablePair<A, B>(first, second);
	}
}
