/*
 * Adds a text annotation to a nodes container at the creation tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ITextAnnotation;

public class AddTextAnnotationCommand extends AbstractAddLaneChildCommand {

	public AddTextAnnotationCommand(String modelId) {
		super(ITextAnnotation.class, modelId);
	}
}
