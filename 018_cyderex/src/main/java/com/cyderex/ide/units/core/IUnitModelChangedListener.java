/*
 * Callback that receives the element deltas of each unit model change.
 */
package com.cyderex.ide.units.core;

public interface IUnitModelChangedListener {

	void unitModelChanged(UnitModelChangedEvent event);
}
