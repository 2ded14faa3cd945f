/*
 * GEF redo action that reports itself unhandled while MFUndoAction finds focus in the property
 * panel's editing controls, and otherwise defers to RedoAction.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class MFRedoAction extends RedoAction {

    public MFRedoAction(IEditorPart editor) {
        super(editor);
    }

    public MFRedoAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    public boolean isHandled() {
        if (MFUndoAction.isFocusOnProperyPanelEditingControls()) {
            return false;
        }
        return super.isHandled();
    }

}
