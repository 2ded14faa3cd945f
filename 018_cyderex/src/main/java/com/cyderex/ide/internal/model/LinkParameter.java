/*
 * Wraps a LinkParameter element, the child type that Link, OKLink and KOLink list, and can itself
 * hold further LinkParameter children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILinkParameter;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILinkParameter}.
 */
public class LinkParameter extends WebMLElement implements ILinkParameter {

	public static final QName QNAME = getQName("LinkParameter");

	private static final Class<ILinkParameter> PUBLIC_TYPE = ILinkParameter.class;

	public LinkParameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILinkParameter> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * This uses the same path as the links but reads it from this parameter, so the result is its
	 * nested parameters, one level down.
	 */
	public List<ILinkParameter> getLinkParameterList() {
		return selectElements("LinkParameter");
	}
}
