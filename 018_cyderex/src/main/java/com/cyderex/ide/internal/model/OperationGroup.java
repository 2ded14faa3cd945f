/*
 * Wraps an OperationGroup element, which can nest further groups and holds operation units in an
 * OperationUnits container. It gives both directions of its links: outgoing ones are its own
 * children, and incoming ones come from selectIncoming for each link kind.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IOperationGroup}.
 */
public class OperationGroup extends WebMLElement implements IOperationGroup {

	public static final QName QNAME = getQName("OperationGroup");

	private static final Class<IOperationGroup> PUBLIC_TYPE = IOperationGroup.class;

	public OperationGroup(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IOperationGroup> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IOperationGroup> getOperationGroupList() {
		// Nested groups are returned one level at a time, and their units are not merged into
		// getOperationUnitList.
		return selectElements("OperationGroup");
	}

	public List<IOperationUnit> getOperationUnitList() {
		return selectElements("OperationUnits/*");
	}

	public List<ILink> getOutgoingLinkList() {
		return selectElements("Link");
	}

	public List<IOKLink> getOutgoingOKLinkList() {
		return selectElements("OKLink");
	}

	public List<IKOLink> getOutgoingKOLinkList() {
		return selectElements("KOLink");
	}

	public List<ILink> getIncomingLinkList() {
		// Each incoming kind is fetched separately, so a caller that wants all incoming links must
		// combine the three lists.
		return selectIncoming("Link");
	}

	public List<IOKLink> getIncomingOKLinkList() {
		return selectIncoming("OKLink");
	}

	public List<IKOLink> getIncomingKOLinkList() {
		return selectIncoming("KOLink");
	}
}
