/*
 * Only supplies AddEndSignalCommand to AddGenericElementAction; enabling, running and the model id
 * come from the parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndSignalCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end signal to the selected element of a process.
 */
public class AddEndSignalAction extends AddGenericElementAction {

	public AddEndSignalAction(IWorkbenchPart part) {
		super(part, AddEndSignalCommand.class);
	}
}
