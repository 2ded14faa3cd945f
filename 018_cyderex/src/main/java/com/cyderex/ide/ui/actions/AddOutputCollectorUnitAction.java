/*
 * Adds an OutputCollectorUnit by passing AddOutputCollectorUnitCommand to the generic add-element
 * action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOutputCollectorUnitCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add an OutputCollectorUnit
 */
public class AddOutputCollectorUnitAction extends AddGenericElementAction {

    public AddOutputCollectorUnitAction(IWorkbenchPart part) {
        super(part, AddOutputCollectorUnitCommand.class);
    }

}
