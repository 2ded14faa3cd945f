/*
 * Wraps a Link element, listed as outgoing by the operation units, groups and master pages that
 * contain it, and resolves its destination from the id in its to attribute.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILink}.
 */
public class Link extends WebMLElement implements ILink {

	public static final QName QNAME = getQName("Link");

	private static final Class<ILink> PUBLIC_TYPE = ILink.class;

	public Link(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILink> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ILinkParameter> getLinkParameterList() {
		return selectElements("LinkParameter");
	}

	public IWebMLElement getTargetElement() {
		// The target is looked up by id on every call, so it follows the current value of the to
		// attribute.
		return (IWebMLElement) getElementById(valueOf("@to"));
	}
}
