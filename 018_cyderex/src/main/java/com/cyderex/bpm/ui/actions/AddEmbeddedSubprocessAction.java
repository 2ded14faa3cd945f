package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEmbeddedSubprocessCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AddEmbeddedSubprocessAction} is an action to add an embedded
 * subprocess node to a process.
 */
public class AddEmbeddedSubprocessAction extends AddGenericElementAction {

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	public AddEmbeddedSubprocessAction(IWorkbenchPart part) {
		// Passes the command class to AddGenericElementAction; this class adds no behaviour of its
		// own.
		super(part, AddEmbeddedSubprocessCommand.class);
	}
}
