/*
 * Handles a double click on a module view node by making the active web project editor switch to
 * the editor for the node's model element. If the active editor is anything other than a
 * WebProjectEditor, the click does nothing.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.ui.IEditorPart;

public class ModuleViewNodeDoubleClickHandler implements IMFDoubleClickHandler {

    public ModuleViewNodeDoubleClickHandler() {
        super();
    }

    public void handleDoubleClick(EditPart editPart, Request request) {
        IEditorPart activeEditor = Workbenches.getActiveWindow().getActivePage().getActiveEditor();
        if (activeEditor instanceof WebProjectEditor) {
            WebProjectEditor webProjectEditor = (WebProjectEditor) activeEditor;
            webProjectEditor.activateEditor(webProjectEditor.getEditor((IMFElement) editPart.getModel()));
        }
    }

}
