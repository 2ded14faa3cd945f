/*
 * Handles selection in a graph editor whose input is an embedded process. It never proposes a
 * replacement input or extra roots, and it always allows closing. On close it switches the owning
 * subprocess out of standalone editing and then runs the inherited close handling.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.Collections;
import java.util.Set;

public class EmbeddedProcessEditorSelectionHandler extends AbstractBPMSelectionHandler {
  
  public IMFElement computeNewGraphEditorInputElement(
      IMFElement element,
      IMFElement graphEditorInput,
      IMFRootElement graphEditorRoot) {
    // Null means selection never switches this editor to another input element.
    return null;
  }

  public Set<IMFElement> computeAvailableGraphEditorRoots(
      IMFElement graphEditorInput) {
    return Collections.emptySet();
  }

  public boolean canBeClosed() {
    return true;
  }
  
  @Override
  public void notifyGraphEditorClosed(MFGraphEditor graphEditor) {
    // Assumes the input is an embedded process whose parent is an embedded subprocess; any other
    // types make these casts throw.
    IEmbeddedProcess embeddedProcess = (IEmbeddedProcess)
graphEditor.getGraphEditorInputElement();
    IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess)
        embeddedProcess.getParentElement();
    EditEmbeddedProcessStandaloneAction.turnOffStandaloneEditor(embeddedSubprocess,
        (MFMultiEditor) graphEditor.getAdapter(MFMultiEditor.class));
    super.notifyGraphEditorClosed(graphEditor);
  }
}
