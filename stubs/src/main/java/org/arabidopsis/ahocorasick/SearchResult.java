/*
 * Stand-in for the Aho-Corasick library of package org.arabidopsis.ahocorasick, which no Maven
 * registry serves: one search hit, written from its callers.
 */
package org.arabidopsis.ahocorasick;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.LinkedHashSet;

/**
 * The keys that end at one position of the searched text.
 */
public class SearchResult {

	private final List<Object> outputs;

	private final int lastIndex;

	SearchResult(List<Object> outputs, int lastIndex) {
		this.outputs = outputs;
		this.lastIndex = lastIndex;
	}

	/**
	 * The outputs of the keys that end here.
	 */
	public Set<Object> getOutputs() {
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(outputs));
	}

	/**
	 * The index just after the last character of the keys that end here.
	 */
	public int getLastIndex() {
		return lastIndex;
	}

}
