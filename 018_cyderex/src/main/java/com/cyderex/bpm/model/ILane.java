package com.cyderex.bpm.model;

/**
 * Lane element of a process model.
 */
public interface ILane extends IBPMNodesContainer {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Lane"; //$NON-NLS-1$
}
