/*
 * Starts localization of an element chosen from the current selection, through LocalizeAction and
 * the part's command stack. The action is enabled regardless of what is selected. The selection
 * comes from the workbench window and falls back to the part's graphical viewer.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.MFWorkbenchPartAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;

import java.util.Iterator;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class LocalizeGlobalAction extends MFWorkbenchPartAction {

	public LocalizeGlobalAction(IWorkbenchPart part) {
		super(part);
	}

	public void run() {
		LocalizeAction.localizeElement(getSelectedElement(), getCommandStack());
	}

	protected boolean calculateEnabled() {
		return true;
	}

	/**
	 * If the selection's model element is an IWebMLElement, that element is returned. Otherwise
	 * the selection is scanned, with edit parts unwrapped to their models, and the web project of
	 * the first IWebMLElement found is returned. If nothing matches, the result is null.
	 */
	private IWebMLElement getSelectedElement() {
		IStructuredSelection selection = getCurrentSelection();
		// extract the selected element
		IMFElement elem = SelectionHelper.getModelElement(selection, true);
		if (elem instanceof IWebMLElement) {
			return (IWebMLElement) elem;
		} else if (selection != null && !selection.isEmpty()) {
			for (Iterator<?> i = selection.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof EditPart) {
					obj = ((EditPart) obj).getModel();
				}
				if (obj instanceof IWebMLElement) {
					return ((IWebMLElement) obj).getWebProject();
				}
			}
		}
		return null;
	}

	protected IStructuredSelection getCurrentSelection() {
		ISelection selection = null;
		// Any failure reaching the window's selection service is swallowed, which leaves the
		// selection null.
		try {
			IWorkbenchWindow window = getWorkbenchPart().getSite()
					.getWorkbenchWindow();
			selection = window.getSelectionService().getSelection();
		} catch (Throwable e) {
		}
		if (selection == null) {
			// The fallback uses the part's GraphicalViewer adapter. A selection that is not
			// structured yields null.
			GraphicalViewer viewer = getWorkbenchPart()
					.getAdapter(GraphicalViewer.class);
			selection = viewer.getSelection();
		}
		if (selection instanceof IStructuredSelection) {
			return (IStructuredSelection) selection;
		}
		return null;
	}

}
