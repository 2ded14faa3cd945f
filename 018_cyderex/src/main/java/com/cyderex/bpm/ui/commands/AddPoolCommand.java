/*
 * Adds a pool to the BPM project, either directly when the project itself is selected or right
 * after the pool of a selected element. computeParent picks the project and records the next
 * sibling from the project's whitespace-separated poolOrder attribute. Each new pool is filled
 * with one lane built by AddLaneCommand and one parameters element. It is then reported to the
 * root element's model updater.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AddPoolCommand extends AbstractAddBPMElementCommand {
  public AddPoolCommand(String modelId) {
    super(IPool.class, modelId);
  }

  @Override
  protected IMFElement computeParent() {
    if (getSelection() == null || getSelection().size() != 1) {
      return null;
    }

    // Clears any stale sibling, so a project selection or a refusal leaves no position from an
    // earlier call.
    setNextSibling(null, null);
    IMFElement model = getSingleSelectedModel();
    if (model instanceof IEmbeddedSubprocess) {
      return null;
    }
    else if (model instanceof IBPMProject) {
      // A selected project sets no sibling, so the new pool gets no position hint.
      return model;
    }
    else if (model instanceof IBPMElement) {
      IProcess ownerProcess = BPMHelper.getOwnerProcessOrSelf(model);
      if (!(ownerProcess instanceof IPool)) {
        return null;
      }
      IBPMProject bpmProject = ((IBPMElement) model).getBPMProject();
      if (bpmProject == null) {
        return null;
      }
      String orderValue = bpmProject.valueOf("@poolOrder");
      String[] ids = StringUtils.split(orderValue);
      IPool currentPool = ((IBPMElement) model).getPool();
      // Example: with poolOrder "p1 p2 p3" and a selection in p1, index is 1 and the new pool goes
      // before p2. A selection in p3 gives index 3, so no sibling is set. A selection with no pool
      // keeps index 0 and puts the new pool before p1.
      int index = 0;
      if (currentPool != null) {
        index = ArrayUtils.indexOf(ids, currentPool.valueOf("@id")) + 1;
      }
      if (ids.length > index) {
        IMFElement nextSibling = bpmProject.getElementById(ids[index]);
        setNextSibling(nextSibling, "poolOrder");
      }
      return bpmProject;
    }
    else {
      return null;
    }
  }

  @Override
  public final boolean canExecute() {
    IMFElement parent = computeParent();
    return parent instanceof IBPMProject;
  }

  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);

    // The lane is made by AddLaneCommand.createElement, with the new pool as its parent and the
    // inherited rootElem. Only the element of the returned pair is kept.
    IMFElement newChild = new AddLaneCommand(newElement.getModelId()).createElement(
        newElement, rootElem).first;
    ((MFElement) newElement).addChild(newChild, null);

    // A parameters element is created with this command's model id and added as the pool's second
    // child, after the lane.
    IMFElement parameters = createElement(IParameters.class, getModelId());
    ((MFElement) newElement).addChild(parameters, null);
  }

  @Override
  protected Pair<List<IMFOperation>, List<IMFOperation>> executePostUpdate(IMFElement newElement, IMFElement parent) {
    MFUpdater modelUpdater = parent.getRootElement().getModelUpdater();
    modelUpdater.added(newElement);

    return modelUpdater.update();
  }
}
