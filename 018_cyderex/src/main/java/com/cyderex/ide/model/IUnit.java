/*
 * Common unit type: nested sub units, validation rules, outgoing and incoming links split into
 * plain, OK and KO kinds, plus default and home operation flags.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The unit: common part of several web project model elements.
 */
public interface IUnit extends IWebMLElement {

	List<ISubUnit> getSubUnitList();

	List<IVRule> getVRuleList();

	List<ILink> getOutgoingLinkList();

	List<IOKLink> getOutgoingOKLinkList();

	List<IKOLink> getOutgoingKOLinkList();

	List<ILink> getIncomingLinkList();

	List<IOKLink> getIncomingOKLinkList();

	List<IKOLink> getIncomingKOLinkList();

	boolean isDefaultOperation();

	boolean isHomeOperation();
}
