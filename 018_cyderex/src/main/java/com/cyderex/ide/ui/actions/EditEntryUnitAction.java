/*
 * Supplies the EntryUnit type, looked up by name through UnitHelper, to the inherited entry-unit
 * editing logic.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.core.IUnitType;

/**
 * The Class EditEntryUnitAction.
 */
public class EditEntryUnitAction extends AbstractEditEntryUnitAction {

    @Override
    protected IUnitType getUnitType() {
        return (IUnitType) UnitHelper.getTypeByName("EntryUnit", null);
    }    
    
}
