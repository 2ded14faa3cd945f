/*
 * Fixes the model id to "bpm" for every BPM add action built on it. The raw Class cast drops the
 * generic bound so the command class can be passed on to the parent constructor; subclasses only
 * choose the command.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractAddGenericElementAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the element of a BPM creation command (one of the "bpm" model's Add*Command classes) to the
 * selection of the editor.
 */
public class AddGenericElementAction extends AbstractAddGenericElementAction {

	public AddGenericElementAction(final IWorkbenchPart editor, final Class<? extends SelectionCommand> commandClass) {
		super(editor, (Class) commandClass, "bpm");
	}
}
