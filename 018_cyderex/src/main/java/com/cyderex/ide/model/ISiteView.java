/*
 * Site view element: lists its areas, master pages, pages, operation groups, operation units, unit
 * configurations and ports, and tells whether it is the home site view.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The site view: element <SiteView> of the web project model.
 */
public interface ISiteView extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "SiteView";

	List<IArea> getAreaList();

	List<IMasterPage> getMasterPageList();

	List<IPage> getPageList();

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<IUnitConfiguration> getUnitConfigurationList();

	List<IPort> getPortList();

	boolean isHomeSiteView();
}
