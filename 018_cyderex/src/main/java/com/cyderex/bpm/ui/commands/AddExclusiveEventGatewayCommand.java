/*
 * Adds an exclusive event gateway to a nodes container at the creation tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IExclusiveEventGateway;

public class AddExclusiveEventGatewayCommand extends AbstractAddLaneChildCommand {

	public AddExclusiveEventGatewayCommand(String modelId) {
		super(IExclusiveEventGateway.class, modelId);
	}
}
