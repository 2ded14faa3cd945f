/*
 * Prints one side of the viewer's main diff node to standard output as a project, framed by
 * asterisk lines and titled with the action text. code picks the left, ancestor or right side.
 * Output appears only when that side is an IMFBaseComparator whose element has a root element;
 * otherwise run returns silently.
 */
package com.cyderex.commons.mf.ui.compare.actions;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.commons.mf.ui.compare.comparators.IMFBaseComparator;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class PrintOutProjectAction extends Action
{
  /**
   * The only values of code that select a side; any other value leaves elem null, so nothing is
   * printed.
   */
  public final static int       LEFT     = 0;
  public final static int       ANCESTOR = 1;
  public final static int       RIGHT    = 2;

  private int                   code;
  private MFStructureDiffViewer viewer;
  /**
   * Eighty asterisks, built by left-padding an empty string to width 80.
   */
  static final String           HEADER   = StringUtils.leftPad("", 80, '*');

  public PrintOutProjectAction(MFStructureDiffViewer viewer,
                               String label,
                               int code)
  {
    super(label, Action.AS_PUSH_BUTTON);
    setToolTipText(label);
    this.viewer = viewer;
    this.code = code;
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(null, new Runnable()
    {
      public void run()
      {
        DiffNode mainNode = viewer.getMainDiffNode();
        // No main diff node means no compare input is loaded yet, so there is nothing to print.
        if (mainNode == null) return;

        ITypedElement elem = null;
        switch (code)
        {
          case LEFT:
            elem = mainNode.getLeft();
            break;
          case ANCESTOR:
            elem = mainNode.getAncestor();
            break;
          case RIGHT:
            elem = mainNode.getRight();
            break;
          default:
            break;
        }
        IMFRootElement prj = null;
        // A null elem fails the instanceof test, so both a missing side and an unknown code end at
        // the return below.
        if (elem instanceof IMFBaseComparator)
        {
          prj = ((IMFBaseComparator) elem).getElement().getRootElement();
        }
        if (prj == null) return;

        System.out.println(HEADER);
        System.out.println("*  " + getText());
        System.out.println(HEADER);
        // The printed body is whatever the root element's toString produces.
        System.out.println(prj);
        System.out.println(HEADER);
      }
    });
  }
}
