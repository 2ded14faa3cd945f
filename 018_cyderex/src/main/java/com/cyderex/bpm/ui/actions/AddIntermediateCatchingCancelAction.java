/*
 * Only supplies AddIntermediateCatchingCancelCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingCancelCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching cancel to the selected element of a process.
 */
public class AddIntermediateCatchingCancelAction extends AddGenericElementAction {

	public AddIntermediateCatchingCancelAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingCancelCommand.class);
	}
}
