/*
 * Adds a compensation catching event. It is allowed on a subprocess, an embedded subprocess, an
 * associated-events container or a task, and only when that target has no compensation catching
 * event yet. Unlike the cancel command, it builds no associated-events wrapper, so the event is
 * inserted directly under an embedded subprocess.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;

public class AddIntermediateCatchingCompensationCommand
    extends AbstractAddIntermediateCatchingCommand {
  public AddIntermediateCatchingCompensationCommand(String modelId) {
    super(IIntermediateCatchingCompensation.class, modelId);
  }

  @Override
  public boolean canAddTo(IMFElement targetModel) {
    if (!((targetModel instanceof ISubprocess)
        || ((targetModel instanceof IEmbeddedSubprocess))
        || ((targetModel instanceof IAssociatedEvents)
        || (targetModel instanceof ITask))))
    {
      return false;
    }

    if (targetModel.selectElements("IntermediateCatchingCompensation").size() != 0) {
      return false;
    }
    return true;
  }
}
