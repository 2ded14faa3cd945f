/*
 * Handles a double-click on a module node by making its model the input of the active
 * multi-editor's current graph editor, then carrying the previous diagram selection over into the
 * outline viewer. Nothing happens if the active editor is not an MFMultiEditor, if the node's
 * model is null or if it is already the input.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class GenericModuleDoubleClickHandler implements IMFDoubleClickHandler { 
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void handleDoubleClick(EditPart editPart, Request request) {
  IEditorPart activeEditor = Workbenches.getActiveWindow().getActivePage().getActiveEditor();
  
  if( activeEditor instanceof MFMultiEditor ) {
    
    final MFMultiEditor multiEditor = (MFMultiEditor) activeEditor;
    MFGraphEditor activeGraphEditor = multiEditor.getActiveGraphEditor();
    
    IMFElement oldInputElement = activeGraphEditor.getGraphEditorInputElement();
    IMFElement newInputElement = (IMFElement) editPart.getModel();
    
    // Identity comparison: double-clicking the element already shown does not reload the diagram.
    if( oldInputElement == newInputElement ) {
      return; 
    }
    
    if( newInputElement == null ){
      return; 
    }
    
    // The input changes only when both the graphical viewer and an outline viewer can be obtained
    // as adapters; otherwise the double-click is ignored.
    GraphicalViewer graphicalViewer = (GraphicalViewer) activeGraphEditor.getAdapter(EditPartViewer.class);
    Object adapter = activeGraphEditor.getAdapter(IContentOutlinePage.class);
    // The outline page must itself be IAdaptable to yield its EditPartViewer; any other adapter
    // value gives null.
    EditPartViewer outlinePartViewer = adapter instanceof IAdaptable ?((IAdaptable)adapter).getAdapter(EditPartViewer.class):null;
    if( graphicalViewer != null && outlinePartViewer != null) {
      // The selection is read before changeInput, so it is the selection of the diagram being
      // left.
      ISelection oldSelection = graphicalViewer.getSelection();
      
      activeGraphEditor.changeInput(newInputElement);
      
      // SelectionHelper builds a selection for the outline viewer from that old selection, and the
      // outline shows it once the new input is in place.
      ISelection newSelection = SelectionHelper.createNewSelection(oldSelection, outlinePartViewer);
      outlinePartViewer.setSelection(newSelection);
    }
      
  }
  
  }
}
