/*
 * Adds a package by passing AddPackageCommand to the generic add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddPackageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Package
 */
public class AddPackageAction extends AddGenericElementAction {

    public AddPackageAction(IWorkbenchPart part) {
        super(part, AddPackageCommand.class);
    }
}
