/*
 * Exposes a content unit element: its sub-units, validation rules, the links it owns, links
 * pointing at it, and whether it is the default or home operation. It has no QNAME, because one
 * class serves many unit element names. Outgoing links are child elements, while incoming ones
 * come from selectIncoming.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRule;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IContentUnit}, bound by the factory filter of the initializer.
 */
public class ContentUnit extends WebMLElement implements IContentUnit {

	/**
	 * Returned by getPublicType as the interface this element is seen as.
	 */
	private static final Class<IContentUnit> PUBLIC_TYPE = IContentUnit.class;

	public ContentUnit(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IContentUnit> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ISubUnit> getSubUnitList() {
		// Sub-units are chosen by interface type, not element name, so any child whose type is
		// ISubUnit is included.
		return selectChildren(ISubUnit.class);
	}

	public List<IVRule> getVRuleList() {
		return selectElements("VRules/*");
	}

	public List<ILink> getOutgoingLinkList() {
		// Outgoing links are child elements; the incoming getters below search for links that
		// point here instead.
		return selectElements("Link");
	}

	public List<IOKLink> getOutgoingOKLinkList() {
		return selectElements("OKLink");
	}

	public List<IKOLink> getOutgoingKOLinkList() {
		return selectElements("KOLink");
	}

	public List<ILink> getIncomingLinkList() {
		return selectIncoming("Link");
	}

	public List<IOKLink> getIncomingOKLinkList() {
		return selectIncoming("OKLink");
	}

	public List<IKOLink> getIncomingKOLinkList() {
		return selectIncoming("KOLink");
	}

	public boolean isDefaultOperation() {
		// A unit sits inside a units container, so "../.." reads defaultOperation from the element
		// holding that container.
		return ownId().equals(valueOf("../../@defaultOperation"));
	}

	public boolean isHomeOperation() {
		// Compared with the homeOperation attribute of an enclosing SiteView, at any depth above
		// this unit.
		return ownId().equals(valueOf("ancestor::SiteView/@homeOperation"));
	}
}
