/*
 * Adds a parameters container. It can execute only when the inherited parent computation yields a
 * process, and it fills no extra attributes.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.mf.IMFElement;

public final class AddParametersCommand extends AbstractAddBPMElementCommand {
  public AddParametersCommand(String modelId) {
    super(IParameters.class, modelId);
  }

  @Override
  public final boolean canExecute() {
    IMFElement parent = computeParent();
    return parent instanceof IProcess;
  }
}
