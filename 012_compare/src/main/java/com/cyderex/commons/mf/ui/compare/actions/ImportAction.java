/*
 * Push-button action that copies the viewer's selected nodes in one direction; leftToRight chooses
 * the direction and overriding is passed unchanged to copySelectedNodes.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class ImportAction extends Action
{
  private boolean               leftToRight;
  public MFStructureDiffViewer viewer;
  private boolean               overriding;

  public ImportAction(MFStructureDiffViewer viewer,
                      String label,
                      boolean leftToRight,
                      boolean overriding)
  {
    super(label, Action.AS_PUSH_BUTTON);
    setToolTipText(label);
    this.viewer = viewer;
    this.leftToRight = leftToRight;
    this.overriding = overriding;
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
    // The viewer is used without a null check, so the action must be built with a non-null viewer.
    this.viewer.copySelectedNodes(leftToRight, overriding);
  }
}
