/*
 * Opens SearchInDiagramDialog on the editor's process. run reads the graphical viewer's selection
 * to pick an optional starting element. getBPMProject takes the project from the model behind the
 * root edit part's contents. The dialog is built with create and then shown with open.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.dialogs.SearchInDiagramDialog;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the Search in Diagram dialog on the editor's process, seeded with the selected element
 * when exactly one element of the diagram is selected.
 */
public class SearchInDiagramAction extends MFWorkbenchPartAction {

	public SearchInDiagramAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Always enabled: the dialog also works with nothing selected.
	 */
	protected boolean calculateEnabled() {
		return true;
	}

	public void run() {
		IBPMElement selectedElement = null;
		ISelection selection = getWorkbenchPart().getAdapter(GraphicalViewer.class).getSelection();
		// Only a single selection seeds the dialog. An empty selection, a multiple selection, or
		// an edit part whose model is not a BPM element all leave selectedElement null.
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof EditPart && ((EditPart) obj).getModel() instanceof IBPMElement) {
				selectedElement = (IBPMElement) ((EditPart) obj).getModel();
			}
		}
		SearchInDiagramDialog dialog = new SearchInDiagramDialog(getBPMProject(), selectedElement,
				getWorkbenchPart().getSite().getShell());
		// create builds the dialog's controls so that open can show it.
		dialog.create();
		dialog.open();
	}

	/**
	 * The process behind the root edit part's contents.
	 */
	protected IBPMProject getBPMProject() {
		// Assumes the root edit part's contents model is a BPM element; its getBPMProject supplies
		// the process the dialog searches.
		RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart().getAdapter(EditPart.class);
		return ((IBPMElement) rootEditPart.getContents().getModel()).getBPMProject();
	}
}
