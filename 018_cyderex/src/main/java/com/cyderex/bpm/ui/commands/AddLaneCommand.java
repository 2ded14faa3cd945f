/*
 * Adds a lane to the pool that owns the single selected element and places it right after that
 * element's lane. computeParent both picks the pool and records the next sibling through
 * setNextSibling; it runs for canExecute as well as for insertion. After insertion, the new lane
 * is reported to the root element's model updater, and the updater's result is returned.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

public class AddLaneCommand extends AbstractAddBPMElementCommand {
  public AddLaneCommand(String modelId) {
    super(ILane.class, modelId);
  }

  @Override
  protected IMFElement computeParent() {
    // Anything other than exactly one selected item means no parent, so the command cannot
    // execute.
    if (getSelection() == null || getSelection().size() != 1) {
      return null;
    }

    // The sibling is cleared first, so a sibling from an earlier selection never carries over into
    // a call that returns null.
    setNextSibling(null, null);
    IMFElement model = getSingleSelectedModel();
    if (model instanceof IEmbeddedSubprocess) {
      return null;
    }
    else if (model instanceof IBPMElement) {
      // Only a pool can take lanes. A selection whose owner process, or the selection itself, is a
      // plain process is refused.
      IProcess ownerProcess = BPMHelper.getOwnerProcessOrSelf(model);
      if (!(ownerProcess instanceof IPool)) {
        return null;
      }
      IPool pool = (IPool) ownerProcess;

      List<String> ids = new ArrayList<String>();
      for (ILane lane : pool.getGraphLaneList()) {
        ids.add(lane.valueOf("@id"));
      }
      ILane currentLane = ((IBPMElement) model).getLane();
      // Example: with lanes [a, b, c] and a selection in lane a, index is 1 and the new lane goes
      // before b. A selection in lane c gives index 3, so no sibling is set and the lane is
      // appended. A selection with no lane also appends.
      int index = ids.size();
      if (currentLane != null) {
        index = ids.indexOf(currentLane.valueOf("@id")) + 1;
      }
      if (ids.size() > index) {
        IMFElement nextSibling = pool.getElementById(ids.get(index));
        setNextSibling(nextSibling, "laneOrder");
      }
      return pool;
    }
    else {
      return null;
    }
  }

  @Override
  public final boolean canExecute() {
    // Calls computeParent, so checking whether the command can execute also resets and recomputes
    // the next sibling.
    return computeParent() instanceof IPool;
  }
  @Override
  protected void fillNewElement(IMFElement newElement, IMFElement parent) {
    super.fillNewElement(newElement, parent);
  }

  @Override
  protected Pair<List<IMFOperation>, List<IMFOperation>> executePostUpdate(IMFElement newElement, IMFElement parent) {
    MFUpdater modelUpdater = parent.getRootElement().getModelUpdater();
    modelUpdater.added(newElement);

    return modelUpdater.update();
  }
}
