/*
 * Supplies the MultiEntryUnit type, looked up by name through UnitHelper, as the type the
 * inherited entry-unit editing logic works with.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.core.IUnitType;

/**
 * The Class EditMultiEntryUnitAction.
 */
public class EditMultiEntryUnitAction extends AbstractEditEntryUnitAction {

    @Override
    protected IUnitType getUnitType() {
        return (IUnitType) UnitHelper.getTypeByName("MultiEntryUnit", null);
    }    
    
}
