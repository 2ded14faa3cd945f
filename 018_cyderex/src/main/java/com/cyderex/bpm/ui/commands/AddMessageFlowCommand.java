package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Creates message flows between different pools. The edit-part setters and the static checks both
 * lift a lane to its enclosing pool, so a lane acts as its pool. A flow may start from a pool, or
 * from a throwing-message or end-message event that has a blank targetId and no message flow
 * child. It may end on a catching-message event, a start-message event or a pool, as long as that
 * end lies in a different pool from the source. The static checks are public, and the
 * create-target variant reuses canComplete.
 */
public class AddMessageFlowCommand
    extends AbstractAddBPMConnectorCommand {
  public AddMessageFlowCommand(String modelId) {
    super(IMessageFlow.class, modelId);
  }

  @Override
  public void setSource(GraphicalEditPart source) {
    // Walks up the edit-part parents until the part's model is not a lane, so a lane nested in a
    // lane climbs all the way to its pool's part.
    while (source != null && source.getModel() instanceof ILane) {
      source = (GraphicalEditPart) source.getParent();
    }
    super.setSource(source);
  }

  @Override
  public void setTarget(GraphicalEditPart target) {
    while (target != null && target.getModel() instanceof ILane) {
      target = (GraphicalEditPart) target.getParent();
    }
    super.setTarget(target);
  }

  @Override
  protected void fillNewElement(IMFElement newConnector) {
    super.fillNewElement(newConnector);
    // After the inherited setup, the name attribute is set to null, and isEnableDirectEdit returns
    // true for every new connector.
    setAttribute(newConnector, "name", null);
  }

  @Override
  protected boolean isEnableDirectEdit(IMFElement newConnector) {
    return true;
  }

  @Override
  protected boolean computeCanStart(IMFElement sourceModel) {
    return canStart(sourceModel);
  }

  public static boolean canStart(IMFElement sourceModel) {
    if (sourceModel instanceof ILane) {
      sourceModel = sourceModel.getParentElement();
    }

    if (sourceModel instanceof IPool) {
      return true;
    }
    // An event whose targetId is already set, or that already holds a MessageFlow child, is
    // refused as a source.
    if ((sourceModel instanceof IIntermediateThrowingMessage
        || sourceModel instanceof IEndMessage)
        && StringUtils.isBlank(sourceModel.valueOf("@targetId"))
)
    {
      if (sourceModel.selectSingleElement("MessageFlow") != null) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  protected boolean computeCanComplete(IMFElement sourceModel, IMFElement targetModel) {
    return canComplete(sourceModel, targetModel);
  }

  public static final boolean canComplete(IMFElement sourceModel, IMFElement targetModel)
  {
    return canComplete(sourceModel, targetModel, null);
  }

  public static final boolean canComplete(
      IMFElement sourceModel,
      IMFElement targetModel,
      IMessageFlow flowConnectorToExclude)
  {
    // The same lane-to-pool lifting as in the setters, so callers that pass lane models directly
    // still get pool-level checks.
    if (sourceModel instanceof ILane) {
      sourceModel = sourceModel.getParentElement();
    }
    if (targetModel instanceof ILane) {
      targetModel = targetModel.getParentElement();
    }


    // If either end is not a BPM element, the flow is refused.
    if (sourceModel instanceof IBPMElement && targetModel instanceof IBPMElement) {
      IPool srcPool = ((IBPMElement) sourceModel).getPool();
      IPool tgxPool = ((IBPMElement) targetModel).getPool();
      // The pools are compared by identity. Elements in the same pool are refused, and so are two
      // elements whose getPool both return null.
      if (srcPool == tgxPool) {
        return false;
      }
      if (targetModel instanceof IIntermediateCatchingMessage) {
        return true;
      }
      if (targetModel instanceof IStartMessage) {
        return true;
      }
      if (targetModel instanceof IPool) {
        return true;
      }
      return false;
    }
    else {
      return false;
    }
  }
}
