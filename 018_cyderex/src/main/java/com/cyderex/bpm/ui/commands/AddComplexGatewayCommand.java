/*
 * Adds a complex gateway to a nodes container at the creation tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IComplexGateway;

public class AddComplexGatewayCommand extends AbstractAddLaneChildCommand {

	public AddComplexGatewayCommand(String modelId) {
		super(IComplexGateway.class, modelId);
	}
}
