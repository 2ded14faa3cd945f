package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddLocalParameterCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AddLocalParameterAction} is an action to add a local parameter to
 * an elements that supports the local parameter list (task, subprocess).
 */
public class AddLocalParameterAction extends AddGenericElementAction {

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	public AddLocalParameterAction(IWorkbenchPart part) {
		// Passes the command class to AddGenericElementAction; this class adds no behaviour of its
		// own.
		super(part, AddLocalParameterCommand.class);
	}

}
