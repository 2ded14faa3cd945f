/*
 * Only supplies AddInclusiveGatewayCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddInclusiveGatewayCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a inclusive gateway to the selected element of a process.
 */
public class AddInclusiveGatewayAction extends AddGenericElementAction {

	public AddInclusiveGatewayAction(IWorkbenchPart part) {
		super(part, AddInclusiveGatewayCommand.class);
	}
}
