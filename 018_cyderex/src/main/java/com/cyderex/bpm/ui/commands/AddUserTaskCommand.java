/*
 * Adds a task element through the lane-child command and marks it userExecution. Two static
 * helpers let other code set a task's execution to user or manual.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddUserTaskCommand extends AbstractAddLaneChildCommand {

	public AddUserTaskCommand(String modelId) {
		super(ITask.class, modelId);
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		fillUserTask(newElement);
	}

	/**
	 * The caller must pass an MFElement, or the cast throws ClassCastException.
	 */
	public static final void fillUserTask(IMFElement element) {
		((MFElement) element).setAttribute("execution", "userExecution");
	}

	public static final void fillManualTask(IMFElement element) {
		((MFElement) element).setAttribute("execution", "manualExecution");
	}

}
