/*
 * Only supplies AddUserTaskCommand to AddGenericElementAction; enabling, running and the model id
 * come from the parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddUserTaskCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a user task to the selected element of a process.
 */
public class AddUserTaskAction extends AddGenericElementAction {

	public AddUserTaskAction(IWorkbenchPart part) {
		super(part, AddUserTaskCommand.class);
	}
}
