/*
 * Radio-style toolbar action that switches the structure diff viewer to one filter, taking its
 * label, icon and tooltip from that filter.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class FilterAction extends Action
{
  private MFStructureDiffViewer.Filter filter;
  private MFStructureDiffViewer viewer;

  public FilterAction(MFStructureDiffViewer.Filter filter,
                      MFStructureDiffViewer viewer)
  {
    // The filter must not be null here, because its fields are read before the null check in run.
    super(filter.label, Action.AS_RADIO_BUTTON);
    setImageDescriptor(filter.newImage);
    setToolTipText(filter.toolTip);
    this.filter = filter;
    this.viewer = viewer;
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(null, new Runnable()
    {
      public void run()
      {
        if (viewer == null || filter == null) return;

        // The viewer does the actual filtering; this action only hands it the filter.
        viewer.setFilter(filter);
      }
    });
  }

}
