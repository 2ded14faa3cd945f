/*
 * Only supplies AddEndMessageCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndMessageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end message to the selected element of a process.
 */
public class AddEndMessageAction extends AddGenericElementAction {

	public AddEndMessageAction(IWorkbenchPart part) {
		super(part, AddEndMessageCommand.class);
	}
}
