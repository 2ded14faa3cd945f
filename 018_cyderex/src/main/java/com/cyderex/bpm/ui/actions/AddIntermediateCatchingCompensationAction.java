/*
 * Only supplies AddIntermediateCatchingCompensationCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent class.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingCompensationCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching compensation to the selected element of a process.
 */
public class AddIntermediateCatchingCompensationAction extends AddGenericElementAction {

	public AddIntermediateCatchingCompensationAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingCompensationCommand.class);
	}
}
