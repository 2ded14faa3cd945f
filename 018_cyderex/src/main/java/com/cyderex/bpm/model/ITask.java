/*
 * Declares the task type; besides simple-parameter groups and business-object parameters,
 * getParameterList returns parameters typed only as IBPMElement.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Task element of a process model.
 */
public interface ITask extends IAbstractTask {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Task"; //$NON-NLS-1$

	public List<ISimpleParameters> getSimpleParametersList();

	public List<IBusinessObjectParameter> getBusinessObjectParameterList();

	public List<IBPMElement> getParameterList();
}
