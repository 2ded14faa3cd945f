/*
 * Exposes a layout "ConditionalLinkLayout" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalLinkLayout;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalLinkLayout}.
 */
public class ConditionalLinkLayout extends WebMLElement implements IConditionalLinkLayout {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalLinkLayout");

	private static final Class<IConditionalLinkLayout> PUBLIC_TYPE = IConditionalLinkLayout.class;

	public ConditionalLinkLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalLinkLayout> getPublicType() {
		return PUBLIC_TYPE;
	}
}
