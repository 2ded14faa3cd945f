/*
 * Push-button action that asks the viewer to remove nodes from its view, with the given label also
 * used as its tooltip.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class RemoveFromViewAction extends Action
{
  public MFStructureDiffViewer viewer;

  public RemoveFromViewAction(MFStructureDiffViewer viewer, String label)
  {
    super(label, Action.AS_PUSH_BUTTON);
    setToolTipText(label);
    this.viewer = viewer;
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(null, new Runnable()
    {
      public void run()
      {
        update();
      }
    });
  }

  private void update()
  {
    // The viewer is used without a null check and decides which nodes are removed.
    this.viewer.removeFromView();
  }
}
