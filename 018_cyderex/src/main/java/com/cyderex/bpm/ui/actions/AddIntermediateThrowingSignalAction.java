/*
 * Only supplies AddIntermediateThrowingSignalCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateThrowingSignalCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate throwing signal to the selected element of a process.
 */
public class AddIntermediateThrowingSignalAction extends AddGenericElementAction {

	public AddIntermediateThrowingSignalAction(IWorkbenchPart part) {
		super(part, AddIntermediateThrowingSignalCommand.class);
	}
}
