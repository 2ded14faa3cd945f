/*
 * Only supplies AddGroupCommand to AddGenericElementAction; enabling, running and the model id are
 * inherited.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddGroupCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a group to the selected element of a process.
 */
public class AddGroupAction extends AddGenericElementAction {

	public AddGroupAction(IWorkbenchPart part) {
		super(part, AddGroupCommand.class);
	}
}
