/*
 * Declares the text annotation type, which lists the flow connectors that leave it through
 * getOutgoingFlowConnectorList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * TextAnnotation element of a process model.
 */
public interface ITextAnnotation extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "TextAnnotation"; //$NON-NLS-1$

	public List<IFlowConnector> getOutgoingFlowConnectorList();
}
