/*
 * Only supplies AddEndCancelCommand to AddGenericElementAction; enabling, running and the model id
 * come from the parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndCancelCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end cancel to the selected element of a process.
 */
public class AddEndCancelAction extends AddGenericElementAction {

	public AddEndCancelAction(IWorkbenchPart part) {
		super(part, AddEndCancelCommand.class);
	}
}
