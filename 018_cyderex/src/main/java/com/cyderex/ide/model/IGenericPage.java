/*
 * Extends IAbstractPage for Page and MasterPage with unit configurations, outgoing and incoming
 * links each split into plain, OK and KO lists, link sequences and custom link propagations.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The generic page: common part of several web project model elements.
 */
public interface IGenericPage extends IAbstractPage {

	List<IUnitConfiguration> getUnitConfigurationList();

	List<ILink> getOutgoingLinkList();

	List<IOKLink> getOutgoingOKLinkList();

	List<IKOLink> getOutgoingKOLinkList();

	List<ILink> getIncomingLinkList();

	List<IOKLink> getIncomingOKLinkList();

	List<IKOLink> getIncomingKOLinkList();

	List<ILinkSequence> getLinkSequenceList();

	List<ICustomLinkPropagations> getCustomLinkPropagations();
}
