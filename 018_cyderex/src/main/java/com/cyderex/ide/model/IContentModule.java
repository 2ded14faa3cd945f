/*
 * Content module that is both an IGenericModule and an IAbstractPage, adding the same operation
 * group, operation unit, area and master page lists that IHybridModule declares.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The content module: element <ContentModule> of the web project model.
 */
public interface IContentModule extends IGenericModule, IAbstractPage {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ContentModule";

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<IArea> getAreaList();

	List<IMasterPage> getMasterPageList();
}
