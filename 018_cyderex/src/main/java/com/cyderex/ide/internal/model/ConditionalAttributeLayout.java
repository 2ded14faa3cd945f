/*
 * Exposes a layout "ConditionalAttributeLayout" element; it adds only its qualified name and
 * public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalAttributeLayout;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalAttributeLayout}.
 */
public class ConditionalAttributeLayout extends WebMLElement implements IConditionalAttributeLayout {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalAttributeLayout");

	private static final Class<IConditionalAttributeLayout> PUBLIC_TYPE = IConditionalAttributeLayout.class;

	public ConditionalAttributeLayout(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalAttributeLayout> getPublicType() {
		return PUBLIC_TYPE;
	}
}
