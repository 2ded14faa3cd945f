/*
 * Adds an inclusive gateway as a lane child. After the inherited setup, it reuses the exclusive
 * gateway's attribute filling, so both gateway kinds start with the same initial attributes.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.commons.mf.IMFElement;

public final class AddInclusiveGatewayCommand extends AbstractAddLaneChildCommand {
  public AddInclusiveGatewayCommand(String targetModelId) {
    super(IInclusiveGateway.class, targetModelId);
  }

  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);

    fillInclusiveGateway(newElement);
  }

  /**
   * Static, so it can fill any element without a command instance. It hands all its work to the
   * exclusive gateway filler.
   */
  public static void fillInclusiveGateway(IMFElement element) {
    AddExclusiveGatewayCommand.fillExclusiveGateway(element);
  }
}
