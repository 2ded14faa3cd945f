/*
 * Collapse All action for a workbench part: it passes false to AbstractExpandCollapseAction and
 * sets its id, label, description and icon.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.ui.IWorkbenchPart;

public class CollapseAllAction extends AbstractExpandCollapseAction {

	public CollapseAllAction(IWorkbenchPart part) {
		super(part, false);
		setId("com.cyderex.commons.mf.ui.actions.CollapseAllAction");
		setText("Collapse All");
		setDescription("Collapse All");
		setImageDescriptor(MFImages.COLLAPSE_ALL.getDescriptor());
	}

}
