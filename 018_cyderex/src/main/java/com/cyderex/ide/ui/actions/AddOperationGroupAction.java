/*
 * Adds an operation group by passing AddOperationGroupCommand to the generic add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOperationGroupCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddOperationGroupAction extends AddGenericElementAction {

    public AddOperationGroupAction(IWorkbenchPart part) {
        super(part, AddOperationGroupCommand.class);
    }

}
