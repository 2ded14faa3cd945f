/*
 * Typed view of an Area: it nests further areas, pages and operation elements, reports incoming
 * links split into plain, OK and KO lists, and flags a default area.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The area: element <Area> of the web project model.
 */
public interface IArea extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Area";

	List<IArea> getAreaList();

	List<IMasterPage> getMasterPageList();

	List<IPage> getPageList();

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<IUnitConfiguration> getUnitConfigurationList();

	List<ILink> getIncomingLinkList();

	List<IOKLink> getIncomingOKLinkList();

	List<IKOLink> getIncomingKOLinkList();

	boolean isDefaultArea();
}
