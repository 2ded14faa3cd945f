/*
 * Typed view of a Job, giving its operation groups, its operation units and its triggers.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The job: element <Job> of the web project model.
 */
public interface IJob extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Job";

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<ITrigger> getTriggerList();
}
