/*
 * Operation module that is both an IGenericModule and an IAbstractPage, declaring the same
 * operation group, operation unit, area and master page lists as IContentModule.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The operation module: element <OperationModule> of the web project model.
 */
public interface IOperationModule extends IGenericModule, IAbstractPage {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "OperationModule";

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<IArea> getAreaList();

	List<IMasterPage> getMasterPageList();
}
