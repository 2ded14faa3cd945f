/*
 * Adds a task as a lane child and, after the inherited setup, marks it for service execution by
 * setting its execution attribute to "serviceExecution".
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddServiceTaskCommand
    extends AbstractAddLaneChildCommand {
  public AddServiceTaskCommand(String targetModelId) {
    super(ITask.class, targetModelId);
  }

  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);
    
    fillServiceTask(newElement);
  }

  /**
   * Static, so the same marking can be applied to a task built elsewhere. It casts to MFElement,
   * so the element passed in must be that implementation.
   */
  public static final void fillServiceTask(IMFElement newElement) {
    ((MFElement) newElement).setAttribute("execution", "serviceExecution");
  }
}
