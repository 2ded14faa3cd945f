/*
 * Pairs a unit model element with a change kind; ADDED, REMOVED and CHANGED are distinct bit
 * values, but type is stored as passed.
 */
package com.cyderex.ide.units.core;

public class UnitModelElementDelta {
	public static final int ADDED = 1;
	public static final int REMOVED = 2;
	public static final int CHANGED = 4;
	private IUnitModelElement elem;
	private int type;

	public UnitModelElementDelta(IUnitModelElement elem, int type) {
		this.elem = elem;
		this.type = type;
	}

	public IUnitModelElement getElement() {
		return elem;
	}

	public int getType() {
		return this.type;
	}
}
