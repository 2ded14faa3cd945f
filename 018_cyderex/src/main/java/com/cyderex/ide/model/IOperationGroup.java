/*
 * Typed view of an OperationGroup: it nests further groups and operation units, and reports its
 * outgoing and incoming links, each direction split into plain, OK and KO lists.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The operation group: element <OperationGroup> of the web project model.
 */
public interface IOperationGroup extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "OperationGroup";

	List<IOperationGroup> getOperationGroupList();

	List<IOperationUnit> getOperationUnitList();

	List<ILink> getOutgoingLinkList();

	List<IOKLink> getOutgoingOKLinkList();

	List<IKOLink> getOutgoingKOLinkList();

	List<ILink> getIncomingLinkList();

	List<IOKLink> getIncomingOKLinkList();

	List<IKOLink> getIncomingKOLinkList();
}
