/*
 * Gives every flow node its flow lists. Outgoing connectors are read straight from the node's
 * child elements. Incoming connectors and message flows come from named key lookups instead of a
 * walk of the tree.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMessageFlow;

import java.util.List;

import org.dom4j.Element;

/**
 * Base of the flow nodes. The outgoing flows are the node's FlowConnector and MessageFlow
 * children; the incoming ones are found through the keys on their to attribute.
 */
public abstract class BPMNode extends BPMElement implements IBPMNode {

	public BPMNode(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Only direct FlowConnector children count, so a connector is owned by the node it leaves.
	 */
	public List<IFlowConnector> getOutgoingFlowConnectorList() {
		return selectElements("FlowConnector");
	}

	public List<IFlowConnector> getIncomingFlowConnectorList() {
		return selectByKey("incomingFlowConnectors");
	}

	public List<IMessageFlow> getIncomingMessageFlowList() {
		return selectByKey("incomingMessageFlows");
	}
}
