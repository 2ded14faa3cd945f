/*
 * Variant of ShowHideAttributesAction with the flag fixed to show.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

public class ShowAttributesAction extends ShowHideAttributesAction{

	public ShowAttributesAction(IWorkbenchPart part) {
		super(part, true);
	}
	
}
