/*
 * Action that shows task parameters; it only passes true to the shared show/hide base action,
 * which does the work.
 */
package com.cyderex.bpm.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Shows the parameters of every task of the active process diagram.
 */
public class ShowAllActivityParametersAction extends ShowHideActivityParametersAction {

	public ShowAllActivityParametersAction(IWorkbenchPart part) {
		super(part, true);
	}
}
