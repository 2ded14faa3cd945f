/*
 * Adds a timer catching event whose schedule policy starts as "relative". On a task it is allowed
 * only while the task holds no timer. Any other target must be a nodes container, and there the
 * number of timers is not limited.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddIntermediateCatchingTimerCommand
    extends AbstractAddIntermediateCatchingCommand {
  public AddIntermediateCatchingTimerCommand(String modelId) {
    super(IIntermediateCatchingTimer.class, modelId);
  }

  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);
    fillIntermediateCatchingTimer(newElement);
  }

  /**
   * Static, so the same default can be applied to a timer built elsewhere. It casts to MFElement,
   * so the element passed in must be that implementation.
   */
  public static final void fillIntermediateCatchingTimer(IMFElement newElement) {
    ((MFElement) newElement).setAttribute("schedulePolicy", "relative");
  }

  @Override
  public boolean canAddTo(IMFElement targetModel) {
    if (targetModel instanceof ITask) {
      if (targetModel.selectSingleElement("IntermediateCatchingTimer") == null) {
        return true;
      }
      return false;
    }
    else {
      return targetModel instanceof IBPMNodesContainer;
    }
  }
}
