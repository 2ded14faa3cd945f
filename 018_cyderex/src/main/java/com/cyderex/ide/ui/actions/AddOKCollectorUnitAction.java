/*
 * Adds an OKCollectorUnit by handing AddOKCollectorUnitCommand to the generic add-element base
 * action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOKCollectorUnitCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a OKCollectorUnit
 */
public class AddOKCollectorUnitAction extends AddGenericElementAction {

    public AddOKCollectorUnitAction(IWorkbenchPart part) {
        super(part, AddOKCollectorUnitCommand.class);
    }



}
