/*
 * Adds a port by passing AddPortCommand to the generic add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddPortCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Port
 */
public class AddPortAction extends AddGenericElementAction {

    public AddPortAction(IWorkbenchPart part) {
        super(part, AddPortCommand.class);
    }
}
