/*
 * Handles a double-click on a graph element by opening that element in a standalone
 * embedded-process editor, through an action that is created and run at once. The element the
 * graph editor currently shows as its input is ignored. Any failure, including a viewer or model
 * of an unexpected type, is only logged.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.ui.IWorkbenchPart;

public class EmbeddedProcessDoubleClickHandler implements IMFDoubleClickHandler {

  @Override
  public void handleDoubleClick(EditPart editPart, Request request) {
    try {
      IMFElement graphRootModel = ((MFScrollingGraphicalViewer) editPart.getViewer()).getGraphEditor()
                                                                                     .getGraphEditorInputElement();
      IMFElement model = (IMFElement) editPart.getModel();
      // Double-clicking the diagram's own root element does nothing.
      if (graphRootModel == model) {
        return;
      }
      // The action is bound to the currently active workbench part.
      IWorkbenchPart part = MFUIPlugin.getActiveWorkbenchPage().getActivePart();
      GoToMFElementAction action = new EditEmbeddedProcessStandaloneAction(part, model);
      action.run();
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
    }
  }
}
