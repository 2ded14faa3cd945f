/*
 * Type bound by the AncestorFilter of WebMLModelInitializer; it nests sub units, validation rules
 * and outgoing plain, OK and KO links.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The sub unit: created by the factory filter of its parent element.
 */
public interface ISubUnit extends IUnitSubElement {

	List<ISubUnit> getSubUnitList();

	List<IVRule> getVRuleList();

	List<ILink> getOutgoingLinkList();

	List<IOKLink> getOutgoingOKLinkList();

	List<IKOLink> getOutgoingKOLinkList();
}
