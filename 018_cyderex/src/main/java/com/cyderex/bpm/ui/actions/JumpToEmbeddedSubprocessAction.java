/*
 * Go-to action that jumps from an embedded process to the embedded subprocess holding it. It is
 * available only for an embedded process that has a parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.ui.IWorkbenchPart;

public class JumpToEmbeddedSubprocessAction extends BPMGoToElementAction
{
  public JumpToEmbeddedSubprocessAction(IWorkbenchPart part)
  {
    super(part);
  }

  public JumpToEmbeddedSubprocessAction(IWorkbenchPart part, IMFElement element)
  {
    super(part, element);
  }

  protected boolean isAvailable(IMFElement model)
  {
    if (model instanceof IEmbeddedProcess && model.getParentElement() != null) {
      return true;
    }
    return false;
  }

  /**
   * An embedded process is replaced by its parent, and the target is that element's XPath if it is
   * an IEmbeddedSubprocess. A selected IEmbeddedSubprocess therefore targets itself, and anything
   * else gives null.
   */
  protected String computeTargetXPath(IMFElement model)
  {
    if (model == null) {
      return null;
    }
    if (model instanceof IEmbeddedProcess)
      model = model.getParentElement();
    if (model instanceof IEmbeddedSubprocess)
      return model.getXPath();
    return null;
  }
}
