/*
 * Declares the pool type, a process with lanes; it lists lanes in two ways and lists its incoming
 * message flows.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Pool element of a process model.
 */
public interface IPool extends IProcess {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Pool"; //$NON-NLS-1$

	public List<ILane> getLaneList();

	public List<ILane> getGraphLaneList();


	public List<IMessageFlow> getIncomingMessageFlowList();
}
