/*
 * Selects and reveals, in the graph editor, the element at the source or target end of one
 * selected link, generalization, relationship or relationship role. calculateEnabled finds the
 * target and caches it in modelToSelect, and run uses that cached value. So run acts on whatever
 * the last enablement check found.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractGoToSourceTargetAction extends
    LazySelectionAction {

  /**
   * True for the source end, false for the target end.
   */
  private final boolean goToSourceFlag;

  /**
   * Target found by the last calculateEnabled; null disables the action.
   */
  private Object modelToSelect;

  protected AbstractGoToSourceTargetAction(IWorkbenchPart part,
      boolean goToSourceFlag) {
    super(part);
    this.goToSourceFlag = goToSourceFlag;
  }

  protected final boolean calculateEnabled() {
    modelToSelect = null;
    List selection = getSelectedObjects();
    // Only a selection of exactly one edit part can have a target.
    if (selection.size() == 1) {
      EditPart editPart = (EditPart) selection.get(0);
      if (editPart != null) {
        Object model = editPart.getModel();
        if (model instanceof IMFElement) {
          modelToSelect = getTargetElement((IMFElement) model, goToSourceFlag);
        }
      }
    }

    if (modelToSelect != null)
      return true;
    return false;
  }

  /**
   * For a link, the source is its parent and the target is the element whose id is in "to". For a
   * generalization, the source is its parent and the target is "superEntity". For a relationship,
   * the ends are "sourceEntity" and "targetEntity". A role defers to its parent relationship, and
   * any other type gives null.
   */
  private static IMFElement getTargetElement(IMFElement elem,
      boolean goToSourceFlag) {
    IMFElement modelToSelect = null;
    if (elem instanceof IGenericLink) {
      if (goToSourceFlag)
        modelToSelect = elem.getParentElement();
      else
        modelToSelect = elem.getElementById(elem.valueOf("@to"));
    }
    else if (elem instanceof IGeneralization) {
      if (goToSourceFlag)
        modelToSelect = elem.getParentElement();
      else
        modelToSelect = elem.getElementById(elem.valueOf("@superEntity"));
    }
    else if (elem instanceof IRelationship) {
      if (goToSourceFlag)
        modelToSelect = elem.getElementById(elem.valueOf("@sourceEntity"));
      else
        modelToSelect = elem.getElementById(elem.valueOf("@targetEntity"));
    }
    else if (elem instanceof IRelationshipRole) {
      modelToSelect = getTargetElement(elem.getParentElement(), goToSourceFlag);
    }
    return modelToSelect;
  }

  /**
   * Returns without effect when the editor, its viewer or the edit part of the target is missing;
   * flush updates the viewer before the target is selected and scrolled into view.
   */
  public final void run() {
    if (modelToSelect == null)
      return;
    
    MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
    if (editor == null)
      return;
    
    EditPartViewer viewer = (EditPartViewer) editor
        .getAdapter(EditPartViewer.class);
    if (viewer == null)
      return;
    
    GraphicalEditPart editPart = (GraphicalEditPart) viewer
        .getEditPartRegistry().get(modelToSelect);
    if (editPart == null)
      return;
    
    viewer.flush();
    viewer.select(editPart);
    viewer.reveal(editPart);
  }

}
