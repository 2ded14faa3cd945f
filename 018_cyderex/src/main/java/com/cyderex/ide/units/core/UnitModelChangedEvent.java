/*
 * Carries the element deltas of one model change; getDeltas returns a read-only view of the
 * caller's list, not a copy.
 */
package com.cyderex.ide.units.core;

import java.util.Collections;
import java.util.List;

public class UnitModelChangedEvent {
    
    private List<UnitModelElementDelta> deltas;

    public UnitModelChangedEvent(List<UnitModelElementDelta> deltas) {
        this.deltas = Collections.unmodifiableList(deltas);
    }

    public List<UnitModelElementDelta> getDeltas() {
        return deltas;
    }

}
