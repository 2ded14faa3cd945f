/*
 * Mutable holder of two objects; two pairs are equal when both parts are equal or both null.
 */
package com.cyderex.rtx;

/**
 * Two values held together.
 */
public class Pair {

	public Object first;

	public Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair p = (Pair) o;
		return eq(first, p.first) && eq(second, p.second);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		// E.g. parts that hash to 1 and 2 give 1*31+2 = 33; a null part counts as 0.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
