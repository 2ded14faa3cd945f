/*
 * Adds an error catching event by extending the cancel command, so an embedded-subprocess parent
 * still gets the event wrapped in a new associated-events container. It widens the allowed targets
 * to include tasks and limits each target to one error catching event.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;

public class AddIntermediateCatchingErrorCommand
    extends AddIntermediateCatchingCancelCommand {
  public AddIntermediateCatchingErrorCommand(String modelId) {
    super(IIntermediateCatchingError.class, modelId);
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
    // Only existing error events are counted, so a cancel event on the same target does not block
    // this one.
    if (targetModel.selectElements("IntermediateCatchingError").size() != 0) {
      return false;
    }

    return true;
  }
}
