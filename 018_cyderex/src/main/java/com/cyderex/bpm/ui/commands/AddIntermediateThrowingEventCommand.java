/*
 * Adds an intermediate throwing event. After the inherited setup, it sets the event's execution
 * attribute to "serviceExecution", the same value the service task filler writes.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddIntermediateThrowingEventCommand
    extends AbstractAddIntermediateThrowingCommand {
  public AddIntermediateThrowingEventCommand(String modelId) {
    super(IIntermediateEvent.class, modelId);
  }

  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);
    ((MFElement) newElement).setAttribute("execution", "serviceExecution");
  }
}
