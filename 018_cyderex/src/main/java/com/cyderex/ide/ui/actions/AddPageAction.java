/*
 * Adds a page by passing AddPageCommand to the generic add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddPageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Page
 */
public class AddPageAction extends AddGenericElementAction {

    public AddPageAction(IWorkbenchPart part) {
        super(part, AddPageCommand.class);
    }
}
