/*
 * Only supplies AddIntermediateThrowingMultipleCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateThrowingMultipleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate throwing multiple to the selected element of a process.
 */
public class AddIntermediateThrowingMultipleAction extends AddGenericElementAction {

	public AddIntermediateThrowingMultipleAction(IWorkbenchPart part) {
		super(part, AddIntermediateThrowingMultipleCommand.class);
	}
}
