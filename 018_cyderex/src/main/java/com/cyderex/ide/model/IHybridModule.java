/*
 * Hybrid module that is both an IGenericModule and an IAbstractPage, with the same four extra
 * lists as IContentModule and IOperationModule.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The hybrid module: element <HybridModule> of the web project model.
 */
public interface IHybridModule extends IGenericModule, IAbstractPage {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "HybridModule";

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<IArea> getAreaList();

	List<IMasterPage> getMasterPageList();
}
