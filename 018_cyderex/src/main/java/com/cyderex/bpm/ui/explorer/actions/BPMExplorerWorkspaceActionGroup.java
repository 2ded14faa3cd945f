/*
 * Builds the open, close, build and refresh project actions once, then keeps them in step with the
 * explorer's current selection and exposes them in the context menu and as the workbench's global
 * handlers. Every entry point first pushes the selection into all four actions, because their
 * enabled state comes from it. The project actions appear in the menu only when every selected
 * element is a project, and refresh is always offered.
 */
package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.BuildAction;
import org.eclipse.ui.actions.CloseResourceAction;
import org.eclipse.ui.actions.OpenResourceAction;
import org.eclipse.ui.actions.RefreshAction;
import org.eclipse.ui.ide.IDEActionFactory;

/**
 * The workspace actions of the BPM explorer: open, close, build and refresh the selected projects
 * (context menu and the workbench's global handlers).
 */
public class BPMExplorerWorkspaceActionGroup extends MFExplorerActionGroup {

	/**
	 * The four actions are null until makeActions runs, so the fill and update methods rely on it
	 * having been called first.
	 */
	private OpenResourceAction openProjectAction;

	private CloseResourceAction closeProjectAction;

	private BuildAction buildAction;

	private RefreshAction refreshAction;

	public BPMExplorerWorkspaceActionGroup(MFExplorerView explorerView) {
		super(explorerView);
	}

	@Override
	protected void makeActions() {
		// The shell is looked up on each call rather than captured, so the actions always use the
		// explorer site's current shell.
		IShellProvider shellProvider = new IShellProvider() {
			public Shell getShell() {
				return getExplorerView().getSite().getShell();
			}
		};
		openProjectAction = new OpenResourceAction(shellProvider);
		closeProjectAction = new CloseResourceAction(shellProvider);
		buildAction = new BuildAction(shellProvider, IncrementalProjectBuilder.INCREMENTAL_BUILD);
		refreshAction = new RefreshAction(shellProvider);
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = getSelection();
		updateSelection(selection);
		// An empty selection starts false and stays false, and each element that is not an
		// IProject clears the flag; for example, two projects and a file give false.
		boolean onlyProjects = !selection.isEmpty();
		for (Object element : selection.toList()) {
			onlyProjects &= element instanceof IProject;
		}
		if (onlyProjects) {
			if (openProjectAction.isEnabled()) {
				menu.add(openProjectAction);
			}
			if (closeProjectAction.isEnabled()) {
				menu.add(closeProjectAction);
			}
			// A manual build is offered only while workspace auto-build is off.
			if (buildAction.isEnabled() && !ResourcesPlugin.getWorkspace().isAutoBuilding()) {
				menu.add(buildAction);
			}
		}
		// Added outside the project check, so refresh appears for any selection, even an empty
		// one.
		menu.add(refreshAction);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		updateSelection(getSelection());
		// Registering the same instances as global handlers lets the workbench's Refresh, Open,
		// Close and Build Project commands act on the explorer selection.
		actionBars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
		actionBars.setGlobalActionHandler(IDEActionFactory.OPEN_PROJECT.getId(), openProjectAction);
		actionBars.setGlobalActionHandler(IDEActionFactory.CLOSE_PROJECT.getId(), closeProjectAction);
		actionBars.setGlobalActionHandler(IDEActionFactory.BUILD_PROJECT.getId(), buildAction);
	}

	@Override
	public void updateActionBars() {
		updateSelection(getSelection());
	}

	/**
	 * Falls back to the empty selection when there is no context or its selection is not
	 * structured, so callers never get null.
	 */
	private IStructuredSelection getSelection() {
		return getContext() != null && getContext().getSelection() instanceof IStructuredSelection
				? (IStructuredSelection) getContext().getSelection()
				: StructuredSelection.EMPTY;
	}

	/**
	 * Must run before any isEnabled check, since each action derives its enablement from the last
	 * selection it saw.
	 */
	private void updateSelection(IStructuredSelection selection) {
		openProjectAction.selectionChanged(selection);
		closeProjectAction.selectionChanged(selection);
		buildAction.selectionChanged(selection);
		refreshAction.selectionChanged(selection);
	}
}
