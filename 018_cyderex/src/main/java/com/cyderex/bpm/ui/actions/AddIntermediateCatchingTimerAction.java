/*
 * Only supplies AddIntermediateCatchingTimerCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingTimerCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching timer to the selected element of a process.
 */
public class AddIntermediateCatchingTimerAction extends AddGenericElementAction {

	public AddIntermediateCatchingTimerAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingTimerCommand.class);
	}
}
