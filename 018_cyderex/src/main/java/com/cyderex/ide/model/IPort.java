/*
 * Typed view of a Port, giving its operation groups and operation units, as IJob does.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The port: element <Port> of the web project model.
 */
public interface IPort extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Port";

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();
}
