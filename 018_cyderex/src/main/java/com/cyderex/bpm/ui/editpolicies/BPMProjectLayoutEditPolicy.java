/*
 * Lays out the pools of a diagram and reorders them by their "poolOrder" attribute. The predicate
 * limits the ordering to IPool children, so other children take no part in it.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.model.IPool;
import com.cyderex.commons.mf.ui.editpolicies.MFOrderedLayoutEditPolicy;

import org.apache.commons.collections.Predicate;

/**
 * The layout policy of the pools of a process diagram, one under the other: dragging one reorders them through the
 * "poolOrder" attribute.
 */
public class BPMProjectLayoutEditPolicy extends MFOrderedLayoutEditPolicy {

	/**
	 * Stateless, so one instance is shared by all policies.
	 */
	private static final Predicate FILTER = new Predicate() {
		public boolean evaluate(Object object) {
			return object instanceof IPool;
		}
	};

	public BPMProjectLayoutEditPolicy() {
		// Passes the child filter, the attribute that stores the order, and the command text.
		super(FILTER, "poolOrder", "Change Pool Order");
	}
}
