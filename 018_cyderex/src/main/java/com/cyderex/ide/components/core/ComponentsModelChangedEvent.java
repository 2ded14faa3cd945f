/*
 * Hands a batch of deltas to listeners as one event, in a list they cannot modify.
 */
package com.cyderex.ide.components.core;

import java.util.Collections;
import java.util.List;

/**
 * The changes of one resource change (or unit model change) to the components model.
 */
public final class ComponentsModelChangedEvent {

	private final List<ComponentsDelta> deltas;

	public ComponentsModelChangedEvent(List<ComponentsDelta> deltas) {
		// unmodifiableList wraps the caller's list rather than copying it, so later changes the
		// creator makes to that list still show through.
		this.deltas = Collections.unmodifiableList(deltas);
	}

	public List<ComponentsDelta> getDeltas() {
		return deltas;
	}
}
