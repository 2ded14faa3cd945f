/*
 * Only supplies AddIntermediateThrowingEventCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateThrowingEventCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate throwing event to the selected element of a process.
 */
public class AddIntermediateThrowingEventAction extends AddGenericElementAction {

	public AddIntermediateThrowingEventAction(IWorkbenchPart part) {
		super(part, AddIntermediateThrowingEventCommand.class);
	}
}
