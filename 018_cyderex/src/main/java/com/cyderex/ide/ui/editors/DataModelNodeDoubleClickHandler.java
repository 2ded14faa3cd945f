/*
 * Handles a double-click on a data model node by asking the active WebProjectEditor to activate
 * the editor it maps to the node's model element; with any other active editor it does nothing.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.ui.IEditorPart;

/**
 * Activates the editor related to the model element of a double-clicked edit part.
 */
public class DataModelNodeDoubleClickHandler implements IMFDoubleClickHandler{ 


  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDoubleClick(EditPart editPart, Request request) {
    IEditorPart activeEditor = Workbenches.getActiveWindow().getActivePage().getActiveEditor();
  
    if( activeEditor instanceof WebProjectEditor ) {
      final WebProjectEditor webProjectEditor = (WebProjectEditor) activeEditor;
      // The edit part's model is cast to IMFElement, so a model of any other type throws
      // ClassCastException here.
      webProjectEditor.activateEditor(webProjectEditor.getEditor( (IMFElement) editPart.getModel()));
    }
	
  }

}
