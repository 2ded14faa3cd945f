/*
 * On a double-click of a site-view node, finds the active editor. If it is a WebProjectEditor, it
 * activates the sub-editor for the node's model element; with any other active editor the click
 * does nothing.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.ui.IEditorPart;

public class SiteViewNodeDoubleClickHandler implements IMFDoubleClickHandler {

	public void handleDoubleClick(EditPart editPart, Request request) {
		IEditorPart editor = Workbenches.getActiveWindow().getActivePage().getActiveEditor();
		if (editor instanceof WebProjectEditor) {
			WebProjectEditor wpEditor = (WebProjectEditor)editor;
			// The edit part's model is cast to IMFElement, so this handler expects nodes whose
			// model is a model element.
			IMFElement elem=(IMFElement)editPart.getModel();
			MFGraphEditor subEditor = wpEditor.getEditor(elem);
			wpEditor.activateEditor(subEditor);
		}
	}
}
