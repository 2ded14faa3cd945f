/*
 * Adds an exclusive gateway and sets its fixed execution and condition type defaults; the static
 * helper applies the same two attributes to any element it is given, which must be an MFElement.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddExclusiveGatewayCommand extends AbstractAddLaneChildCommand {
	public AddExclusiveGatewayCommand(String modelId) {
		super(IExclusiveGateway.class, modelId);
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		fillExclusiveGateway(newElement);
	}
	
	/**
	 * "serviceExecution" here disables direct edit for connectors leaving this gateway in
	 * AddFlowConnectorCommand.
	 */
	public static final void fillExclusiveGateway(IMFElement element){
		((MFElement) element).setAttribute("execution", "serviceExecution");
		((MFElement) element).setAttribute("conditionType","Literal");
	}
}
