/*
 * Extends Properties so that keys() returns the keys sorted case-insensitively, as a snapshot
 * taken at the moment of the call.
 */
package com.cyderex.commons.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.IteratorUtils;

/**
 * Properties whose keys are enumerated in case-insensitive order.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration keys() {
		List keys = new ArrayList(keySet());
		// String.CASE_INSENSITIVE_ORDER casts each key to String, so a key of any other type makes
		// this sort throw ClassCastException.
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		return IteratorUtils.asEnumeration(keys.iterator());
	}

}
