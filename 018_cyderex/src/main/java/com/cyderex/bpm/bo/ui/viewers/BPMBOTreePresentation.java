package com.cyderex.bpm.bo.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractTreeNodePresentation;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/** Presentation for BPMBO model elements. */
public final class BPMBOTreePresentation extends AbstractTreeNodePresentation {

  /** Singleton instance. */
  public static final BPMBOTreePresentation INSTANCE = new BPMBOTreePresentation();

  /**
   * Retrieves the text to show in a tree/list for a BO model element
   * 
   * @param modelElem
   *          element to handle
   * @return presentation text for the element
   */
  public final String getText(IMFElement modelElem) {
    IResource resource = null;
    try {
      // If the file cannot be resolved, the error is logged and the resource stays null. A label
      // is still returned.
      resource = MFPlugin.getDefault().getFileByMainElement(modelElem, true);
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.bpm.bo.ui");
    }
    return getText(modelElem, resource);
  }

  /**
   * @param modelElem
   * @return the default bo presentation for the given modelElem
   */
  public final String getText(IMFElement modelElem, IResource resource) {
    // The label comes from the BO label provider alone, without project context.
    return BPMBOElementLabelProvider.INSTANCE.getText(modelElem);
  }

  /** @see IMFTreeNodePresentation#getImage(com.cyderex.commons.mf.IMFElement) */
  public final Image getImage(IMFElement modelElem) {
    return BPMBOElementLabelProvider.INSTANCE.getImage(modelElem);
  }

}
