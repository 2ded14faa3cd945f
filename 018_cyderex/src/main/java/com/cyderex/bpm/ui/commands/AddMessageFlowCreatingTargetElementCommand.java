/*
 * Lets a message flow be drawn while its target element is created in the same gesture. Building
 * the connector is handed to a fresh AddMessageFlowCommand, and the completion check reuses that
 * class's static canComplete. As in that command, both ends are lifted from lane edit parts to
 * their pool parts before being stored.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractAddConnectorCreatingTargetElementCommand;

import org.eclipse.gef.GraphicalEditPart;

public class AddMessageFlowCreatingTargetElementCommand
    extends AbstractAddConnectorCreatingTargetElementCommand {
  public AddMessageFlowCreatingTargetElementCommand(
      String descriptor,
      String modelId)
  {
    super(IMessageFlow.class, descriptor, modelId);
  }

  public IMFElement createConnectorElement(IMFElement parent, IMFRootElement rootElement) {
    return new AddMessageFlowCommand(getModelId())
        .createConnectorElement(parent, getTargetModel(), rootElement);
  }

  @Override
  public void setSource(GraphicalEditPart source) {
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

  protected boolean computeCanComplete(IMFElement sourceModel, IMFElement targetModel) {
    // A self-connection is refused before the shared check. The shared check would refuse it too,
    // since both ends have the same pool, or both are not BPM elements.
    if (sourceModel == targetModel) {
      return false;
    }
    
    boolean res = AddMessageFlowCommand.canComplete(sourceModel, targetModel);
    
    return res;
  }
}
