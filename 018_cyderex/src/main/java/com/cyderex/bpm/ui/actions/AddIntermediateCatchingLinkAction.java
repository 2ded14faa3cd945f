/*
 * Only supplies AddIntermediateCatchingLinkCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching link to the selected element of a process.
 */
public class AddIntermediateCatchingLinkAction extends AddGenericElementAction {

	public AddIntermediateCatchingLinkAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingLinkCommand.class);
	}
}
