/*
 * Only supplies AddIntermediateCatchingSignalCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingSignalCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching signal to the selected element of a process.
 */
public class AddIntermediateCatchingSignalAction extends AddGenericElementAction {

	public AddIntermediateCatchingSignalAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingSignalCommand.class);
	}
}
