/*
 * Supplies isEmpty and toString for token deltas, built from the three collections that subclasses
 * expose through getAdded, getRemoved and getChanged.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Set;

/** Base implementation of {@link TokenDelta}. */
public abstract class AbstractTokenDelta implements TokenDelta {

	@Override
	public boolean isEmpty() {
		if (getAdded().isEmpty() && getRemoved().isEmpty() && getChanged().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		final Set<Token> added = getAdded();
		final Set<Token> removed = getRemoved();
		final Map<Token, String> changed = getChanged();
		final MoreObjects.ToStringHelper s = MoreObjects.toStringHelper("TokenDelta");
		// Only the non-empty parts are shown. A delta with only added tokens prints as
		// TokenDelta{Added=[...]}, and a delta with nothing in any part prints as
		// TokenDelta{<empty>}.
		if (added.isEmpty() && removed.isEmpty() && changed.isEmpty()) {
			s.addValue("<empty>");
		} else {
			if (!added.isEmpty()) {
				s.add("Added", added);
			}
			if (!removed.isEmpty()) {
				s.add("Removed", removed);
			}
			if (!changed.isEmpty()) {
				s.add("Changed", changed);
			}
		}
		return s.toString();
	}
}
