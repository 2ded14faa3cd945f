/*
 * Wraps a layout:Link element, one of the children LayoutUnit.getLayoutLinkList returns, and
 * reports ILayoutLink as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutLink;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILayoutLink}.
 */
public class LayoutLink extends WebMLElement implements ILayoutLink {

	public static final QName QNAME = getQName("layout:Link");

	private static final Class<ILayoutLink> PUBLIC_TYPE = ILayoutLink.class;

	public LayoutLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILayoutLink> getPublicType() {
		return PUBLIC_TYPE;
	}
}
