/*
 * Adds a parameter typed "string". When the inherited parent is a process, the parent is switched
 * to that process's parameters container. The command can execute only when the resulting parent
 * is a parameters container. After insertion, the new parameter is reported to the root element's
 * model updater, and the updater's result is returned.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

public class AddParameterCommand extends AbstractAddBPMElementCommand {
  public AddParameterCommand(String modelId) {
    super(IParameter.class, modelId);
  }

  @Override
  protected IMFElement computeParent() {
    IMFElement parent = super.computeParent();
    if (parent instanceof IProcess) {
      // Whatever getParameters returns becomes the parent. canExecute then fails unless that value
      // is a parameters container.
      parent = ((IProcess) parent).getParameters();
    }
    return parent;
  }

  @Override
  public boolean canExecute() {
    IMFElement parent = computeParent();
    return parent instanceof IParameters;
  }

  @Override
  protected final void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);

    setAttribute(newElement, "type", "string");
  }

  @Override
  protected Pair<List<IMFOperation>, List<IMFOperation>> executePostUpdate(IMFElement newElement, IMFElement parent) {
    MFUpdater modelUpdater = parent.getRootElement().getModelUpdater();
    modelUpdater.added(newElement);

    return modelUpdater.update();
  }
}
