/*
 * Only supplies AddEndMultipleCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndMultipleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end multiple to the selected element of a process.
 */
public class AddEndMultipleAction extends AddGenericElementAction {

	public AddEndMultipleAction(IWorkbenchPart part) {
		super(part, AddEndMultipleCommand.class);
	}
}
