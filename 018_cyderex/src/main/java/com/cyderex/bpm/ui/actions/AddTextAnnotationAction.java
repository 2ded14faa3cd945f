/*
 * Only supplies AddTextAnnotationCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddTextAnnotationCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a text annotation to the selected element of a process.
 */
public class AddTextAnnotationAction extends AddGenericElementAction {

	public AddTextAnnotationAction(IWorkbenchPart part) {
		super(part, AddTextAnnotationCommand.class);
	}
}
