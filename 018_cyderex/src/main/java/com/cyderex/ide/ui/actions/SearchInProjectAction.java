/*
 * Opens the project search dialog from a graphical editor, preselecting the element behind a
 * single selected edit part when there is one. The project is reached through the model of the
 * root edit part's contents. The selection comes from the workbench window's selection service, or
 * from the part's graphical viewer when the service gives none.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dialogs.SearchInProjectDialog;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class SearchInProjectAction extends MFWorkbenchPartAction {

	public SearchInProjectAction(IWorkbenchPart part) {
		super(part);
	}

	protected boolean calculateEnabled() {
		return true;
	}

	public void run() {
		IStructuredSelection selection = getCurrentSelection();
		IWebMLElement selectedElement = null;
		// Only a selection of exactly one edit part with an IMFElement model preselects an
		// element; any other selection opens the dialog with no element.
		if (selection != null && selection.size() == 1) {
			Object obj = selection.getFirstElement();
			if (obj instanceof EditPart) {
				Object model = ((EditPart) obj).getModel();
				if (model instanceof IMFElement) {
					selectedElement = (IWebMLElement) model;
				}
			}
		}
		SearchInProjectDialog dialog = new SearchInProjectDialog(
				getWebProject(), selectedElement, getWorkbenchPart().getSite()
						.getShell());
		// create builds the dialog's shell and controls before open shows it.
		dialog.create();
		dialog.open();
	}

	protected IStructuredSelection getCurrentSelection() {

		ISelection selection = null;
		// Any failure reaching the selection service is swallowed and leaves selection null, so
		// the graphical viewer's selection is used instead.
		try {
			IWorkbenchWindow window = getWorkbenchPart().getSite()
					.getWorkbenchWindow();
			selection = window.getSelectionService().getSelection();
		} catch (Throwable e) {
		}
		if (null == selection) {
			GraphicalViewer viewer = getWorkbenchPart()
					.getAdapter(GraphicalViewer.class);
			selection = viewer.getSelection();
		}
		// A selection that is not structured returns null, which run treats as nothing selected.
		if (selection instanceof IStructuredSelection) {
			return (IStructuredSelection) selection;
		}
		return null;
	}

	protected IWebProject getWebProject() {

		RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart()
				.getAdapter(EditPart.class);
		return ((IWebMLElement) rootEditPart.getContents()
				.getModel()).getWebProject();
	}

}
