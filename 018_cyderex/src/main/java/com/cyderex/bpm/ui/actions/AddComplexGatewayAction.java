/*
 * Only supplies AddComplexGatewayCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddComplexGatewayCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a complex gateway to the selected element of a process.
 */
public class AddComplexGatewayAction extends AddGenericElementAction {

	public AddComplexGatewayAction(IWorkbenchPart part) {
		super(part, AddComplexGatewayCommand.class);
	}
}
