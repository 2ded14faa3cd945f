/*
 * Flow node navigation: sequence flows are reached in both directions, and message flows add the
 * incoming side to the inherited outgoing list.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * A flow node: activity, event or gateway. Its outgoing flows are its FlowConnector and MessageFlow children.
 */
public interface IBPMNode extends IBPMElement {

	public List<IFlowConnector> getOutgoingFlowConnectorList();

	public List<IFlowConnector> getIncomingFlowConnectorList();


	public List<IMessageFlow> getIncomingMessageFlowList();
}
