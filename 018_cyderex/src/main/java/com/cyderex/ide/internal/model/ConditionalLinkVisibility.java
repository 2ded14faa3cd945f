/*
 * Exposes a layout "ConditionalLinkVisibility" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalLinkVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalLinkVisibility}.
 */
public class ConditionalLinkVisibility extends WebMLElement implements IConditionalLinkVisibility {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalLinkVisibility");

	private static final Class<IConditionalLinkVisibility> PUBLIC_TYPE = IConditionalLinkVisibility.class;

	public ConditionalLinkVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalLinkVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
