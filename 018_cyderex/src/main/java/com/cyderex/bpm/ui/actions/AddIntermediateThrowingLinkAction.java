/*
 * Only supplies AddIntermediateThrowingLinkCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateThrowingLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate throwing link to the selected element of a process.
 */
public class AddIntermediateThrowingLinkAction extends AddGenericElementAction {

	public AddIntermediateThrowingLinkAction(IWorkbenchPart part) {
		super(part, AddIntermediateThrowingLinkCommand.class);
	}
}
