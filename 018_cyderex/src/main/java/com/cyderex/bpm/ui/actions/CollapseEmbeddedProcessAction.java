package com.cyderex.bpm.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

public class CollapseEmbeddedProcessAction extends
		AbstractExpandCollapseEmbeddedProcessAction {

	/**
	 * Instantiates a new collapse embedded process action.
	 * 
	 * @param part
	 *            the part
	 */
	public CollapseEmbeddedProcessAction(IWorkbenchPart part) {
		// Passing false makes the shared expand/collapse base class collapse.
		super(part, false);
	}

}
