/*
 * Holds an ordered list of unit types as a read-only view.
 */
package com.cyderex.ide.units.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnitTypeGroup {
	public final List<IUnitType> sortedUnitTypes;

	public UnitTypeGroup(List<IUnitType> sortedUnitTypes) {
		if (sortedUnitTypes == null) {
			sortedUnitTypes = new ArrayList<IUnitType>();
		}
		// A null list becomes empty; otherwise the caller's list is wrapped uncopied, so its later
		// changes show through.
		this.sortedUnitTypes = Collections.unmodifiableList(sortedUnitTypes);
	}
}
