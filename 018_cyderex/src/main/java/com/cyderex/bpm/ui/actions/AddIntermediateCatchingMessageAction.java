/*
 * Only supplies AddIntermediateCatchingMessageCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingMessageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching message to the selected element of a process.
 */
public class AddIntermediateCatchingMessageAction extends AddGenericElementAction {

	public AddIntermediateCatchingMessageAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingMessageCommand.class);
	}
}
