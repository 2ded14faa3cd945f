/*
 * Handles a double-click in the project tree by switching the active web project editor to the
 * sub-editor for the clicked element.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.ui.IEditorPart;

public class ProjectTreeDoubleClickHandler implements IMFDoubleClickHandler
{

	@Override
	public void handleDoubleClick(EditPart editPart, Request request)
	{
		// Does nothing unless the active editor is a WebProjectEditor; the edit part's model must
		// then be an IWebMLElement for the cast below.
		IEditorPart editor = Workbenches.getActiveWindow().getActivePage().getActiveEditor();
		if (editor instanceof WebProjectEditor)
		{
			WebProjectEditor webProjectEditor = (WebProjectEditor) editor;
			IWebMLElement elem = (IWebMLElement) editPart.getModel();
			webProjectEditor.activateEditor(webProjectEditor.getEditor(elem));
		}
	}

}
