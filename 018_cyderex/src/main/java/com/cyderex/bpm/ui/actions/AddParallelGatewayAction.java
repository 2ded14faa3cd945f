/*
 * Only supplies AddParallelGatewayCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddParallelGatewayCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a parallel gateway to the selected element of a process.
 */
public class AddParallelGatewayAction extends AddGenericElementAction {

	public AddParallelGatewayAction(IWorkbenchPart part) {
		super(part, AddParallelGatewayCommand.class);
	}
}
