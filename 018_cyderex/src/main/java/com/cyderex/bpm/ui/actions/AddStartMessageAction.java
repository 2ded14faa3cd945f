/*
 * Only supplies AddStartMessageCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartMessageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start message to the selected element of a process.
 */
public class AddStartMessageAction extends AddGenericElementAction {

	public AddStartMessageAction(IWorkbenchPart part) {
		super(part, AddStartMessageCommand.class);
	}
}
