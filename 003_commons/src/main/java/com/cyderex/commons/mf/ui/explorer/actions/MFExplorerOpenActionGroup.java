/*
 * Contributes the workbench Open action to the explorer context menu, plus an Open With submenu
 * for a single file, and runs the same action as the view's default action. The context menu works
 * only on the file resources in the selection. It uses the full selection when every element is a
 * file, otherwise only its files, and adds nothing when none remain.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.actions.OpenWithMenu;
import org.eclipse.ui.views.navigator.ResourceSelectionUtil;

public class MFExplorerOpenActionGroup extends MFExplorerActionGroup {

	public static final String OPEN_WITH_ID = "org.eclipse.ui.OpenWithSubMenu";

	private OpenFileAction openFileAction;

	public MFExplorerOpenActionGroup(MFExplorerView view) {
		super(view);
	}

	@Override
	protected void makeActions() {
		openFileAction = new OpenFileAction(getExplorerView().getSite().getPage());
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = (IStructuredSelection) this.getContext().getSelection();
		if (selection.isEmpty())
			return;

		boolean onlyFilesSelected = ResourceSelectionUtil.allResourcesAreOfType(
				selection, IResource.FILE);
		if (onlyFilesSelected) {
			openFileAction.selectionChanged(selection);
			menu.add(openFileAction);
			fillOpenWithMenu(menu, selection);
		} else {
			// Example: a folder and one file selected reduce to a one-file selection, so both Open
			// and Open With appear; a selection of folders only adds nothing.
			IStructuredSelection resourceSelection = ResourceSelectionUtil
					.allResources(selection, IResource.FILE);
			if (resourceSelection != null && !resourceSelection.isEmpty()) {
				openFileAction.selectionChanged(resourceSelection);
				menu.add(openFileAction);
				fillOpenWithMenu(menu, resourceSelection);
			}
		}
	}

	protected final void fillOpenWithMenu(IMenuManager menu,
			IStructuredSelection selection) {
		// Open With needs exactly one element that is an IFile; two files, or one element that is
		// not an IFile, get no submenu.
		if (selection.size() != 1)
			return;
		Object element = selection.getFirstElement();
		if (!(element instanceof IFile))
			return;
		MenuManager submenu = new MenuManager("Open With", OPEN_WITH_ID);
		submenu.add(new OpenWithMenu(getExplorerView().getSite().getPage(),
				(IFile) element));
		menu.add(submenu);
	}

	public void runDefaultAction(IStructuredSelection selection) {
		Object element = selection.getFirstElement();
		if (element instanceof IFile) {
			openFileAction.selectionChanged(selection);
			// Any Throwable from opening is logged against the UI plugin's bundle and does not
			// propagate to the caller.
			try {
				openFileAction.run();
			} catch (Throwable t) {
				Logs.logError(t, "Cannot open file: " + element,
						MFUIPlugin.getDefault().getBundle());
			}
		}
	}

}
