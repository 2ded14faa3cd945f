/*
 * Reorders the lanes inside a pool, counting only ILane children and storing each lane's position
 * in the "laneOrder" attribute.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.model.ILane;
import com.cyderex.commons.mf.ui.editpolicies.MFOrderedLayoutEditPolicy;

import org.apache.commons.collections.Predicate;

/**
 * The layout policy of the lanes of a pool: dragging one reorders them through the
 * "laneOrder" attribute.
 */
public class PoolLayoutEditPolicy extends MFOrderedLayoutEditPolicy {

	/**
	 * Stateless predicate shared by every instance; children that are not lanes are left out of
	 * the ordering.
	 */
	private static final Predicate FILTER = new Predicate() {
		public boolean evaluate(Object object) {
			return object instanceof ILane;
		}
	};

	public PoolLayoutEditPolicy() {
		super(FILTER, "laneOrder", "Change Lane Order");
	}
}
