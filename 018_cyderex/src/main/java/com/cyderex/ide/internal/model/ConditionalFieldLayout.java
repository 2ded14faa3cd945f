/*
 * Exposes a layout "ConditionalFieldLayout" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalFieldLayout;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalFieldLayout}.
 */
public class ConditionalFieldLayout extends WebMLElement implements IConditionalFieldLayout {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalFieldLayout");

	private static final Class<IConditionalFieldLayout> PUBLIC_TYPE = IConditionalFieldLayout.class;

	public ConditionalFieldLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalFieldLayout> getPublicType() {
		return PUBLIC_TYPE;
	}
}
