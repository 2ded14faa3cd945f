package com.cyderex.bpm.model;

/**
 * Group element of a process model.
 */
public interface IGroup extends IBPMNodesContainer {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Group"; //$NON-NLS-1$
}
