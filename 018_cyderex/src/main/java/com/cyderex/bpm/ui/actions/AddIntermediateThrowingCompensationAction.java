/*
 * Only supplies AddIntermediateThrowingCompensationCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent class.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateThrowingCompensationCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate throwing compensation to the selected element of a process.
 */
public class AddIntermediateThrowingCompensationAction extends AddGenericElementAction {

	public AddIntermediateThrowingCompensationAction(IWorkbenchPart part) {
		super(part, AddIntermediateThrowingCompensationCommand.class);
	}
}
