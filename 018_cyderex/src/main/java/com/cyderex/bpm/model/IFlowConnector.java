/*
 * Sequence flow that resolves to its source and target nodes and carries a list of measurements
 * and an expression.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * A sequence flow: a child of its source node, @to names the target node.
 */
public interface IFlowConnector extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "FlowConnector"; //$NON-NLS-1$

	public IBPMNode getSourceBPMNode();

	public IBPMNode getTargetBPMNode();

	public List<IMeasurement> getMeasurementList();

	public IExpression getExpression();
}
