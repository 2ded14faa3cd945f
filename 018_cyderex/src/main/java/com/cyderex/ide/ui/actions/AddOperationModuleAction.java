/*
 * Adds an operation module by passing AddOperationModuleCommand to the generic add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOperationModuleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add an Operation Module
 */
public class AddOperationModuleAction extends AddGenericElementAction {
    
    public AddOperationModuleAction(IWorkbenchPart part) {
        super(part, AddOperationModuleCommand.class);
    }

}
