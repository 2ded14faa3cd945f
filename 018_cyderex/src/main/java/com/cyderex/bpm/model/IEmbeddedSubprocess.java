/*
 * Activity that wraps an embedded process, reachable both as its process and separately as its
 * graphical process. It also has expansion and standalone-editor flags, input and output
 * couplings, and an expression.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * EmbeddedSubprocess element of a process model.
 */
public interface IEmbeddedSubprocess extends IAbstractTask {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EmbeddedSubprocess"; //$NON-NLS-1$

	public IEmbeddedProcess getEmbeddedProcess();

	public IEmbeddedProcess getGraphicalEmbeddedProcess();

	public boolean isExpanded();

	public boolean hasStandaloneEditor();

	public List<IInputCoupling> getInputCouplingList();

	public List<IOutputCoupling> getOutputCouplingList();

	public IExpression getExpression();
}
