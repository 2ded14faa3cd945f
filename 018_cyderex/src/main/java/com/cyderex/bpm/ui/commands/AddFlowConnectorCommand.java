/*
 * Creates flow connectors between process nodes and holds the rules that decide which connections
 * are allowed. The static canStart checks the source alone. The static canComplete checks a source
 * and target pair, and its three-argument form can ignore one existing connector. New connectors
 * lose the generated name. They open for direct edit only when they leave a choice gateway whose
 * execution is not "serviceExecution".
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGenericEndEvent;
import com.cyderex.bpm.model.IGenericStartEvent;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.commons.mf.IMFElement;

import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;

public class AddFlowConnectorCommand extends AbstractAddBPMConnectorCommand{

	public AddFlowConnectorCommand(String modelId) {
		super(IFlowConnector.class,modelId);
	}
	
	@Override
	protected void fillNewElement(IMFElement newConnector) {
		super.fillNewElement(newConnector);
		// Clears the name generated by the base class, so flow connectors start unnamed.
		setAttribute(newConnector, "name", null);
	}

	@Override
	protected boolean isEnableDirectEdit(IMFElement newConnector) {
		// The connector's parent is its source node, because the base command adds connectors
		// under their source.
		IMFElement sourceElement = newConnector.getParentElement();
		if((sourceElement instanceof IChoiceGateway) &&
				!"serviceExecution".equals(sourceElement.valueOf("@execution"))) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean computeCanStart(IMFElement sourceModel) {
		return canStart(sourceModel);
	}

	public static boolean canStart(IMFElement sourceModel) {
		// End events, non-node elements and throwing links are refused as sources.
		if (sourceModel instanceof IGenericEndEvent) {
			return false;
		}

		if (!(sourceModel instanceof IBPMNode)) {
			return false;
		}
		if (sourceModel instanceof IIntermediateThrowingLink) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean computeCanComplete(IMFElement sourceModel, IMFElement targetModel) {
		return canComplete(sourceModel, targetModel);
	}

	
	public static final boolean canComplete(IMFElement sourceModel, IMFElement targetModel){
		return canComplete(sourceModel, targetModel, null);
	}
	
	/**
	 * The excluded connector is skipped in the duplicate check, so an existing connection can be
	 * checked again without counting itself.
	 */
	public static final boolean canComplete(IMFElement sourceModel, IMFElement targetModel, IFlowConnector flowConnectorToExclude){
		// Associated-events containers are refused on either end.
		if (sourceModel instanceof IAssociatedEvents
				|| targetModel instanceof IAssociatedEvents) {
			return false;
		}
		IBPMNode sourceBPM = null;
		IBPMNode targetBPM = null;

		if (!(sourceModel instanceof IBPMNode)) {
			return false;
		}
		if (!(targetModel instanceof IBPMNode)) {
			return false;
		}
		sourceBPM = (IBPMNode) sourceModel;
		targetBPM = (IBPMNode) targetModel;
		// Pools are compared by identity; nodes in different pools are never connected.
		if (targetBPM.getPool() != sourceBPM.getPool()) {
			return false;
		}
		IMFElement theParent = targetModel.getParentElement();
		// Targets whose parent is a task are refused.
		if (theParent instanceof IAbstractTask) {
			return false;
		}
		if (sourceModel == targetModel) {
			return false;
		}
		if (sourceModel == null || targetModel == null) {
			return false;
		}
		// Start events are refused as targets, and so are catching links further down.
		if (targetModel instanceof IGenericStartEvent) {
			return false;
		}
		// An exclusive event gateway may connect only to conditional, message, multiple, signal or
		// timer catching events.
		if (sourceModel instanceof IExclusiveEventGateway) {
			if (!(targetModel instanceof IIntermediateCatchingConditional)
					&& !(targetModel instanceof IIntermediateCatchingMessage)
					&& !(targetModel instanceof IIntermediateCatchingMultiple)
					&& !(targetModel instanceof IIntermediateCatchingSignal)
					&& !(targetModel instanceof IIntermediateCatchingTimer)) {
				return false;
			}
		}

		if (targetModel instanceof IIntermediateCatchingLink) {
			return false;
		}

		if (sourceModel instanceof IBPMNode || targetModel instanceof IBPMNode) {
			IBPMNode nodeSource = (IBPMNode) sourceModel;
			IBPMNode nodeTarget = (IBPMNode) targetModel;

			IMFElement sourceOwnerProcess = BPMHelper.getOwnerProcess(nodeSource);
			IMFElement targetOwnerProcess = BPMHelper.getOwnerProcess(nodeTarget);

			// ObjectUtils.equals treats two null owner processes as equal, so nodes that both lack
			// an owner process pass this check.
			if (!ObjectUtils.equals(sourceOwnerProcess, targetOwnerProcess)) {
				return false;
			}

			// Rejects a duplicate: if any outgoing connector of the source already has a "to"
			// value equal to the target's id, a second one is not allowed.
			Iterator iterator = nodeSource.getOutgoingFlowConnectorList().iterator();
			while (iterator.hasNext()) {
				IFlowConnector o = (IFlowConnector) iterator.next();
				if(flowConnectorToExclude != null &&  flowConnectorToExclude == o) {
					continue;
				}
				if (o.valueOf("@to").equals(nodeTarget.valueOf("@id"))) {
					return false;
				}
			}
		}
		return true;
	}

}
