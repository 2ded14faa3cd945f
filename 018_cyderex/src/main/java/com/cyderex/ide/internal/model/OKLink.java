/*
 * Wraps an OKLink element, listed as outgoing by the units, groups and master pages that contain
 * it, and resolves its destination from the id in its to attribute.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IOKLink}.
 */
public class OKLink extends WebMLElement implements IOKLink {

	public static final QName QNAME = getQName("OKLink");

	private static final Class<IOKLink> PUBLIC_TYPE = IOKLink.class;

	public OKLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IOKLink> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ILinkParameter> getLinkParameterList() {
		return selectElements("LinkParameter");
	}

	public IWebMLElement getTargetElement() {
		// The id is read from the to attribute on every call, so changing that attribute changes
		// the resolved target.
		return (IWebMLElement) getElementById(valueOf("@to"));
	}
}
