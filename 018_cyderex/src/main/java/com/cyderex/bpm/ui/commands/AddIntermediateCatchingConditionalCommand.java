/*
 * Adds a conditional catching event. After the inherited setup, it gets a default
 * "pollingFrequency" of 10, written as a string attribute with no unit recorded beside it.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddIntermediateCatchingConditionalCommand
    extends AbstractAddIntermediateCatchingCommand {
  public AddIntermediateCatchingConditionalCommand(String modelId) {
    super(IIntermediateCatchingConditional.class, modelId);
  }

  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);
    ((MFElement) newElement).setAttribute("pollingFrequency", "10");
  }
}
