package com.cyderex.commons.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Hash map that always reports itself as empty and prints as an empty string.
 */
public class SafeHashMap extends HashMap {

	private static final long serialVersionUID = -2450054906030669580L;

	public SafeHashMap() {
	}

	public SafeHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public SafeHashMap(Map m) {
		super(m);
	}

	public SafeHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.AbstractMap#toString()
	 */
	public String toString() {
		// Content is never printed, whatever the entries.
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty() {
		// Only isEmpty is overridden; size(), get() and iteration still see the real entries.
		return true;
	}

}
