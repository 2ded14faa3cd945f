/*
 * Push-button action that moves the viewer's selection to the next or previous difference. The
 * Type constant supplies the label, icon, tooltip, the texts of the end-of-project dialog and the
 * step direction. The viewer reads that constant in showNextChange to do the stepping.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.mf.ui.compare.MFCompareImages;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.BusyIndicator;

public class ShowNextChangeAction extends Action
{
  private MFStructureDiffViewer viewer;
  private Type type;

  /**
   * Each constant bundles the action's label and icon, the dialog texts used when the end is
   * reached, and a step of +1 or -1.
   */
  public enum Type
  {
    NEXT("Select Next Change",
         MFCompareImages.getDescriptor(MFCompareImages.Key.NEXT_DIFF, true),
         "Go to Next Difference",
         "End of project reached. Continue from beginning?",
         1),
    PREVIOUS("Select Previous Change",
             MFCompareImages.getDescriptor(MFCompareImages.Key.PREV_DIFF, true),
             "Go to Previous Difference",
             "Beginning of project reached. Continue from end?",
             -1);
    
    private final String label;
    private final String toolTip;
    private final ImageDescriptor newImage;
    public final String endTitleDialog;
    public final String endMsgDialog;
    /**
     * Step direction: +1 for NEXT and -1 for PREVIOUS.
     */
    public final int contribution;

    Type(String label,
         String toolTip,
         ImageDescriptor newImage,
         String endTitleDialog,
         String endMsgDialog,
         int contribution)
    {
      this.label = label;
      this.toolTip = toolTip;
      this.newImage = newImage;
      this.endTitleDialog = endTitleDialog;
      this.endMsgDialog = endMsgDialog;
      this.contribution = contribution;
    }
    
    /**
     * Every constant uses this five-argument form, which reuses the label as the tooltip. So for
     * NEXT the tooltip is "Select Next Change" and endTitleDialog is "Go to Next Difference".
     */
    Type(String label,
         ImageDescriptor newImage,
         String endTitleDialog,
         String endMsgDialog,
         int contribution)
    {
      this(label, label, newImage, endTitleDialog, endMsgDialog, contribution);
    }
    
  }

  public ShowNextChangeAction(Type type, MFStructureDiffViewer viewer)
  {
    super(type.label, Action.AS_PUSH_BUTTON);
    setImageDescriptor(type.newImage);
    setToolTipText(type.toolTip);
    this.type = type;
    this.viewer = viewer;
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(null, new Runnable()
    {
      public void run()
      {
        if (viewer == null)
        {
          return;
        }
        // The viewer receives the whole Type, so the step and the dialog texts travel together.
        viewer.showNextChange(type);
      }
    });
  }

}
