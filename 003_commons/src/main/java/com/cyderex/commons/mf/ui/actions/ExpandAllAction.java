/*
 * Expand-all form of the shared expand/collapse action: passes true to the base and sets the id,
 * label, description and icon used in menus and toolbars.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.ui.IWorkbenchPart;

public class ExpandAllAction extends AbstractExpandCollapseAction {

	public ExpandAllAction(IWorkbenchPart part) {
		super(part, true);
		setId("com.cyderex.commons.mf.ui.actions.ExpandAllAction");
		setText("Expand All");
		setDescription("Expand All");
		setImageDescriptor(MFImages.EXPAND_ALL.getDescriptor());
	}
}
