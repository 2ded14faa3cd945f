/*
 * Adds the clone-style action to the explorer's context menu. makeActions creates it for the
 * view's page, and fillContextMenu refreshes it with the current selection and adds it only if
 * enabled. It is added at the end of the menu rather than into a named group.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public class WRExplorerCustomStyleActionGroup extends MFExplorerActionGroup {

	private WRExplorerCloneStyleAction cloneStyleAction;

	public WRExplorerCustomStyleActionGroup(MFExplorerView explorerView) {
		super(explorerView);
	}

	@Override
	protected void makeActions() {
		cloneStyleAction = new WRExplorerCloneStyleAction(getExplorerView().getSite().getPage());
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = ((IStructuredSelection) getContext().getSelection());
		// The selection has to be pushed before isEnabled is read, because the action computes its
		// enabled state from it.
		cloneStyleAction.setSelection(selection);
		if (cloneStyleAction.isEnabled()) {
			menu.add(cloneStyleAction);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		cloneStyleAction = null;
	}

}
