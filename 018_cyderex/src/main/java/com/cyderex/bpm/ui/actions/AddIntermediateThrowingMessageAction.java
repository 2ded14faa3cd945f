/*
 * Only supplies AddIntermediateThrowingMessageCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateThrowingMessageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate throwing message to the selected element of a process.
 */
public class AddIntermediateThrowingMessageAction extends AddGenericElementAction {

	public AddIntermediateThrowingMessageAction(IWorkbenchPart part) {
		super(part, AddIntermediateThrowingMessageCommand.class);
	}
}
