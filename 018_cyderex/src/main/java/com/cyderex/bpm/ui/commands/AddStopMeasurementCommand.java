/*
 * Adds a measurement of type STOP through the shared measurement command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.MeasurementConnection;

public class AddStopMeasurementCommand extends AbstractAddMeasurementCommand {

	public AddStopMeasurementCommand(String modelId) {
		super(modelId, MeasurementConnection.Type.STOP);
	}
}
