package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddPoolCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The {@link AddPoolAction} is an action to add a pool into a
 * business process.
 */
public class AddPoolAction extends AddGenericElementAction {

	/**
	 * Constructor
	 * 
	 * @param part
	 *            the associated workbench part
	 */
	public AddPoolAction(IWorkbenchPart part) {
		// Passes the command class to AddGenericElementAction; this class adds no behaviour.
		super(part, AddPoolCommand.class);
	}

}
