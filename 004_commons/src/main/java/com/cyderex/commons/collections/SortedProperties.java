/*
 * Properties subclass whose keys() enumeration lists keys in case-insensitive order, so writers
 * that walk keys() see sorted output.
 */
package com.cyderex.commons.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.IteratorUtils;

public class SortedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration keys() {
		// Sorting a copy leaves the live key set unchanged; keys "b" and "A" enumerate as "A",
		// "b". Keys must be Strings for the comparator.
		List keys = new ArrayList(keySet());
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		return IteratorUtils.asEnumeration(keys.iterator());
	}

};
