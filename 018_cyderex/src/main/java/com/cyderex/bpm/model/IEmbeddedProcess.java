package com.cyderex.bpm.model;

/**
 * EmbeddedProcess element of a process model.
 */
public interface IEmbeddedProcess extends IProcess, IBPMNodesContainer {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EmbeddedProcess"; //$NON-NLS-1$
}
