/*
 * Paste action built with its boolean option set to true, yet reported disabled whatever the
 * clipboard holds.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractPasteAction;

import org.eclipse.ui.IWorkbenchPart;

public class PasteWithoutExternalFlowsAction
  extends AbstractPasteAction
{

  public PasteWithoutExternalFlowsAction(IWorkbenchPart part) {
    super(part, true);
  }

  // always disabled
  public boolean calculateEnabled() {
    return false;
  }

}
