/*
 * Only supplies AddStartMeasurementCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartMeasurementCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start measurement to the selected element of a process.
 */
public class AddStartMeasurementAction extends AddGenericElementAction {

	public AddStartMeasurementAction(IWorkbenchPart part) {
		super(part, AddStartMeasurementCommand.class);
	}
}
