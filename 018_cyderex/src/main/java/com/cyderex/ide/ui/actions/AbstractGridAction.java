/*
 * Base for grid actions; updateEditPartViewer gives a command the viewer of the first selected
 * edit part, and leaves the command unchanged when the first selected object is not an edit part.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractGridAction extends LazySelectionAction {

  public AbstractGridAction(IWorkbenchPart part) {
    super(part);
  }

  protected final void updateEditPartViewer(AbstractMFCommand cmd) {
    List selectedObjs = getSelectedObjects();
    if (selectedObjs != null && !selectedObjs.isEmpty()) {
      Object obj = selectedObjs.get(0);
      if (obj instanceof EditPart) {
        cmd.setEditPartViewer(((EditPart) obj).getViewer());
      }
    }
  }
}
