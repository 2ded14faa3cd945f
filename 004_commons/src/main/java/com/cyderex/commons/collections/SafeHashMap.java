/*
 * Raw HashMap subclass that stores entries as usual but always renders as an empty string and
 * always answers true to isEmpty; size and get still reflect the stored entries.
 */
package com.cyderex.commons.collections;

import java.util.HashMap;
import java.util.Map;

public class SafeHashMap extends HashMap { // NOPMD

	private static final long serialVersionUID = -2450054906030669580L;

	public SafeHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public SafeHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public SafeHashMap() {
		super();
	}

	public SafeHashMap(Map m) {
		super(m);
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
