/*
 * Sets up the shared surround-with action for IArea with the name "Area".
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IArea;

import org.eclipse.ui.IWorkbenchPart;

public class SurroundWithAreaAction extends WebMLSurroundWithElementAction {

	public SurroundWithAreaAction(IWorkbenchPart part) {
		super(part, IArea.class, "Area");
	}
}
