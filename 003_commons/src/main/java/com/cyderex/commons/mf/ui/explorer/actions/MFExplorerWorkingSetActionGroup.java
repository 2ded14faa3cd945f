/*
 * Handles opening and closing of working sets in the explorer. makeActions creates the two actions
 * from the view site, fillActionBars registers them as the global open and close project handlers,
 * and updateActionBars feeds them the current context selection. The context menu shows them only
 * when the first selected element is a working set, and only those actions that the last update
 * left enabled. updateActionBars must therefore run before the menu is built for the entries to
 * match the selection.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.ide.IDEActionFactory;

public class MFExplorerWorkingSetActionGroup extends MFExplorerActionGroup {

	private MFExplorerOpenCloseWorkingSetAction openProjectAction;
	private MFExplorerOpenCloseWorkingSetAction closeProjectAction;

	public MFExplorerWorkingSetActionGroup(MFExplorerView view) {
		super(view);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(IDEActionFactory.OPEN_PROJECT.getId(), openProjectAction);
		actionBars.setGlobalActionHandler(IDEActionFactory.CLOSE_PROJECT.getId(), closeProjectAction);

	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
		if (selection != null) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IWorkingSet) {
				if (closeProjectAction != null && closeProjectAction.isEnabled()) {
					menu.add(closeProjectAction);
				}
				if (openProjectAction != null && openProjectAction.isEnabled()) {
					menu.add(openProjectAction);
				}
			}
		}
	}

	@Override
	protected void makeActions() {
		closeProjectAction = MFExplorerOpenCloseWorkingSetAction.createCloseAction(getExplorerView().getSite());
		openProjectAction = MFExplorerOpenCloseWorkingSetAction.createOpenAction(getExplorerView().getSite());
	}

	@Override
	public void updateActionBars() {
		// Casts the context selection, so a context must be set before the main group's
		// updateActionBars fan-out reaches this group.
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
		openProjectAction.selectionChanged(selection);
		closeProjectAction.selectionChanged(selection);
	}

	@Override
	public void dispose() {
		openProjectAction.dispose();
		closeProjectAction.dispose();
		super.dispose();
	}

}
