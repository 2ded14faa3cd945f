/*
 * Creates a node through the shared add-element command and places it in a nodes container.
 * canExecute asks canAddTo about the parent that computeParent finds, so a command whose target is
 * not an IBPMNodesContainer stays disabled.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.commons.mf.IMFElement;

/**
 * Adds a node (event, gateway, task, annotation, measurement) to a nodes container, a lane or an
 * embedded process, at the location the creation tool gives.
 */
public abstract class AbstractAddLaneChildCommand extends AbstractAddBPMElementCommand {

	public AbstractAddLaneChildCommand(Class<? extends IMFElement> publicType, String modelId) {
		super(publicType, modelId);
	}

	@Override
	public boolean canAddTo(IMFElement targetModel) {
		return targetModel instanceof IBPMNodesContainer;
	}

	@Override
	public boolean canExecute() {
		return canAddTo(computeParent());
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		// Runs after the base fill; the location from the tool is written into the gr:x and gr:y
		// attributes of the new element.
		setLocation(newElement, "gr:x", "gr:y");
	}
}
