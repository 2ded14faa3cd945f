/*
 * Wraps a sub-unit element, which has no fixed element name and so no QNAME constant. It lists its
 * nested sub-units, its validation rules and its outgoing Link, OKLink and KOLink children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRule;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISubUnit}, bound by the factory filter of the initializer.
 */
public class SubUnit extends WebMLElement implements ISubUnit {

	private static final Class<ISubUnit> PUBLIC_TYPE = ISubUnit.class;

	public SubUnit(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISubUnit> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ISubUnit> getSubUnitList() {
		// Children are filtered by model type instead of by name, because sub-unit element names
		// vary. A child of any other type is skipped, and each call returns one level only.
		return selectChildren(ISubUnit.class);
	}

	public List<IVRule> getVRuleList() {
		return selectElements("VRules/*");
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
}
