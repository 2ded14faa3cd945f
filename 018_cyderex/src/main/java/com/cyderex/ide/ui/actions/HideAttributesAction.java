/*
 * ShowHideAttributesAction with its show/hide flag fixed to false, so only that one direction is
 * available.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Hide attributes action
 * 
 */
public class HideAttributesAction extends ShowHideAttributesAction {

	public HideAttributesAction(IWorkbenchPart part) {
		super(part, false);
	}

}
