/*
 * Only supplies AddIntermediateCatchingMultipleCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingMultipleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching multiple to the selected element of a process.
 */
public class AddIntermediateCatchingMultipleAction extends AddGenericElementAction {

	public AddIntermediateCatchingMultipleAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingMultipleCommand.class);
	}
}
