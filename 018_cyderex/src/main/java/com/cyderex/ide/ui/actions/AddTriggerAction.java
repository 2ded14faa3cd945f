package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddTriggerCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that adds a Trigger element.
 */
public class AddTriggerAction extends AddGenericElementAction {

	/**
	 * Constructs a new {@code AddTriggerAction} action.
	 * 
	 * @param part - The action work bench part
	 */
	public AddTriggerAction(IWorkbenchPart part) {
		// Element creation is delegated to the generic add action, parameterized by the trigger
		// command class.
		super(part, AddTriggerCommand.class);
	}
}
