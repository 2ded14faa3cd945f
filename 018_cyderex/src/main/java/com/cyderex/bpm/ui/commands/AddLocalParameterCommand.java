/*
 * Adds a parameter under a choice gateway, typed "string". Its name is the inherited one with
 * "Condition " put in front.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.commons.mf.IMFElement;

public class AddLocalParameterCommand extends AbstractAddBPMElementCommand {
  public AddLocalParameterCommand(String modelId) {
    super(IParameter.class, modelId);
  }

  @Override
  protected final void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);

    setAttribute(newElement, "type", "string");
    // Example: an inherited name of "1" gives the name "Condition 1".
    setAttribute(newElement, "name", "Condition " + newElement.valueOf("@name"));
  }

  @Override
  public final boolean canExecute() {
    IMFElement parent = computeParent();
    return parent instanceof IChoiceGateway;
  }
}
