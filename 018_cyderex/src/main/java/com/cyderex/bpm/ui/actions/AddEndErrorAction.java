/*
 * Only supplies AddEndErrorCommand to AddGenericElementAction; enabling, running and the model id
 * come from the parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndErrorCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end error to the selected element of a process.
 */
public class AddEndErrorAction extends AddGenericElementAction {

	public AddEndErrorAction(IWorkbenchPart part) {
		super(part, AddEndErrorCommand.class);
	}
}
