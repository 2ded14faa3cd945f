/*
 * Keeps an action's selection in step with the editor's clipboard manager, which is obtained from
 * the part at construction; every selection set on the action is also handed to that manager.
 * update takes the selection from the multi editor's content outline page when the outline view is
 * open in the active page, and otherwise from the graph editor's graphical viewer. A part that is
 * neither editor gets an empty selection.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * An abstract action used to handle clipboard operations.
 * The current selection is forwarded to the editor's ClipboardManager.
 */
public abstract class AbstractClipboardAction extends MFSelectionAction {

	/**
	 * Looks for the Content Outline view by its id, restoring that view's part through
	 * getPart(true) before reporting it present.
	 */
	private static boolean isShownOutlineView() {
		IWorkbenchPage workbenchPage = Workbenches.getActivePage();
		if (workbenchPage == null)
			return false;
		for (IViewReference ref : workbenchPage.getViewReferences())
			if (ref.getId().equals("org.eclipse.ui.views.ContentOutline")) {
				ref.getPart(true);
				return true;
			}
		return false;
	}

	public void update() {
		IWorkbenchPart workbenchPart = getWorkbenchPart();
		MFMultiEditor multiEditor = null;
		boolean isShownOutlineView = isShownOutlineView();
		ISelection newGraphEditorSelection = null;
		// A multi editor part leaves newGraphEditorSelection null, so without the outline view the
		// selection set below is null.
		if (workbenchPart instanceof MFMultiEditor) {
			multiEditor = (MFMultiEditor) workbenchPart;
		} else if (workbenchPart instanceof MFGraphEditor) {
			MFGraphEditor graphEditor = (MFGraphEditor) workbenchPart;
			multiEditor = graphEditor.getMultiEditor();
			if (!isShownOutlineView) {
				newGraphEditorSelection = graphEditor.getGraphicalViewer().getSelection();
			}
		}
		if (multiEditor != null) {
			ISelection newSelection = newGraphEditorSelection;
			if (isShownOutlineView) {
				// Whenever the outline view is present, the outline page's selection replaces any
				// graphical viewer selection.
				IContentOutlinePage multiContentOutlinePage = (IContentOutlinePage) multiEditor.getAdapter(IContentOutlinePage.class);
				newSelection = multiContentOutlinePage.getSelection();
			}
			setSelection(newSelection);
		} else {
			setSelection(StructuredSelection.EMPTY);
		}
	}

	private ClipboardManager clipboardManager;

	public AbstractClipboardAction(IWorkbenchPart editor) {
		super(editor);
		// Requires the part to adapt to ClipboardManager, since setSelection calls the manager
		// unconditionally.
		clipboardManager = editor
				.getAdapter(ClipboardManager.class);
	}

	@Override
	protected final void init() {
		setAcceptSelectionProvider(false);
	}

	public final ClipboardManager getClipboardManager() {
		return clipboardManager;
	}

	protected abstract boolean calculateEnabled();

	@Override
	public final void setSelection(ISelection selection) {
		// The manager is updated before the inherited selection handling runs.
		getClipboardManager().setSelection(selection);
		super.setSelection(selection);
	}

}
