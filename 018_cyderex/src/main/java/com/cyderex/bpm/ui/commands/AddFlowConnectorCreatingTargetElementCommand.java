/*
 * Lets a flow connector be drawn while its target element is created in the same gesture. Building
 * the connector is handed to a fresh AddFlowConnectorCommand, which is given the target model, and
 * this class checks whether the flow may complete. A flow may complete only onto a different
 * element that is a nodes container in the same owner process as the source.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractAddConnectorCreatingTargetElementCommand;

import org.apache.commons.lang.ObjectUtils;

public class AddFlowConnectorCreatingTargetElementCommand
    extends AbstractAddConnectorCreatingTargetElementCommand {
  public AddFlowConnectorCreatingTargetElementCommand(
      String descriptor,
      String modelId)
  {
    super(IFlowConnector.class, descriptor, modelId);
  }

  public IMFElement createConnectorElement(IMFElement parent, IMFRootElement rootElement) {
    return new AddFlowConnectorCommand(getModelId())
        .createConnectorElement(parent, getTargetModel(), rootElement);
  }

  /**
   * The checks run in order: a self-connection is refused, then a target that is not a nodes
   * container, then a source and target in different owner processes.
   */
  protected boolean computeCanComplete(IMFElement sourceModel, IMFElement targetModel) {
    if (sourceModel == targetModel) {
      return false;
    }

    // Verify target
    if (!(targetModel instanceof IBPMNodesContainer)) {
      return false;
    }

    // Cannot create flow between nodes of different owner Subprocess
    IProcess sourceProcess = BPMHelper.getOwnerProcess(sourceModel);
    // A process target counts as its own owner, so a flow into the process itself is checked
    // against the source's process. ObjectUtils.equals treats two nulls as equal, so two elements
    // that both lack an owner process pass.
    IProcess targetProcess = targetModel instanceof IProcess ? (IProcess) targetModel
        : BPMHelper.getOwnerProcess(targetModel);
    if (!ObjectUtils.equals(sourceProcess, targetProcess)) {
      return false;
    }

    return true;
  }
}
