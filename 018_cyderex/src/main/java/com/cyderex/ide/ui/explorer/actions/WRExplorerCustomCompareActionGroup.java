/*
 * Adds the compare action to the explorer's context menu. makeActions creates it for the view's
 * page, and each fillContextMenu passes it the current selection. The action is appended to the
 * "group.properties" group only when that selection enabled it, so the menu must already contain
 * that group.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public class WRExplorerCustomCompareActionGroup extends MFExplorerActionGroup {

	private WRExplorerCustomCompareAction compareAction;

	public WRExplorerCustomCompareActionGroup(MFExplorerView explorerView) {
		super(explorerView);
	}

	@Override
	protected void makeActions() {
		compareAction = new WRExplorerCustomCompareAction(getExplorerView().getSite().getPage());
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		// The cast assumes the context always holds a structured selection; any other kind would
		// throw ClassCastException here.
		IStructuredSelection selection = ((IStructuredSelection) getContext().getSelection());
		compareAction.setSelection(selection);
		if (compareAction.isEnabled()) {
			menu.appendToGroup("group.properties", compareAction);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		compareAction = null;
	}

}
