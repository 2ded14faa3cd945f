/*
 * Stand-in for the Aho-Corasick library of package org.arabidopsis.ahocorasick, which no Maven
 * registry serves. Written from its callers: keys are added with their outputs, prepare() builds
 * the failure links, and progressiveSearch(..) reports every key occurrence in the text.
 */
package org.arabidopsis.ahocorasick;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Multi-key string search: finds all occurrences of all added keys in one pass over the text.
 */
public class AhoCorasick {

	static final class State {
		final Map<Character, State> next = new HashMap<Character, State>();
		final List<Object> outputs = new ArrayList<Object>();
		State fail;
	}

	private final State root = new State();

	private boolean prepared;

	/**
	 * Adds {@code key}; each occurrence of it is reported with {@code output}.
	 */
	public void add(String key, Object output) {
		if (prepared) {
			throw new IllegalStateException("can't add keys after prepare()");
		}
		State state = root;
		for (int i = 0; i < key.length(); i++) {
			Character c = key.charAt(i);
			State child = state.next.get(c);
			if (child == null) {
				child = new State();
				state.next.put(c, child);
			}
			state = child;
		}
		state.outputs.add(output);
	}

	/**
	 * Builds the failure links; call once, after the last add and before any search.
	 */
	public void prepare() {
		Queue<State> queue = new ArrayDeque<State>();
		root.fail = root;
		for (State child : root.next.values()) {
			child.fail = root;
			queue.add(child);
		}
		while (!queue.isEmpty()) {
			State state = queue.remove();
			for (Map.Entry<Character, State> e : state.next.entrySet()) {
				State child = e.getValue();
				State f = state.fail;
				while (f != root && !f.next.containsKey(e.getKey())) {
					f = f.fail;
				}
				State target = f.next.get(e.getKey());
				child.fail = target != null && target != child ? target : root;
				// a state also ends every key that ends its longest proper suffix
				child.outputs.addAll(child.fail.outputs);
				queue.add(child);
			}
		}
		prepared = true;
	}

	/**
	 * The occurrences in {@code text}, in the order of their last character; one result per
	 * position where at least one key ends.
	 */
	public Iterator<SearchResult> progressiveSearch(final String text) {
		// Unlike the library, whose add and progressiveSearch take byte arrays, this stub works on
		// Strings, so the index in each SearchResult counts chars, not bytes.
		if (!prepared) {
			throw new IllegalStateException("prepare() must be called before searching");
		}
		return new Iterator<SearchResult>() {

			private State state = root;

			private int index;

			private SearchResult pending;

			public boolean hasNext() {
				while (pending == null && index < text.length()) {
					Character c = text.charAt(index++);
					while (state != root && !state.next.containsKey(c)) {
						state = state.fail;
					}
					State next = state.next.get(c);
					state = next != null ? next : root;
					if (!state.outputs.isEmpty()) {
						pending = new SearchResult(state.outputs, index);
					}
				}
				return pending != null;
			}

			public SearchResult next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				SearchResult result = pending;
				pending = null;
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

}
