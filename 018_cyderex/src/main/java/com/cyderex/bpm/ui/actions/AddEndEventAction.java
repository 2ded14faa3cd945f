/*
 * Only supplies AddEndEventCommand to AddGenericElementAction; enabling, running and the model id
 * come from the parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndEventCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end event to the selected element of a process.
 */
public class AddEndEventAction extends AddGenericElementAction {

	public AddEndEventAction(IWorkbenchPart part) {
		super(part, AddEndEventCommand.class);
	}
}
