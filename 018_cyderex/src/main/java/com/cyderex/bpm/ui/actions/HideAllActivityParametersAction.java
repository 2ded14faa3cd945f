package com.cyderex.bpm.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Hides the parameters of every task of the active process diagram.
 */
public class HideAllActivityParametersAction extends ShowHideActivityParametersAction {

	public HideAllActivityParametersAction(IWorkbenchPart part) {
		super(part, false);
	}
}
