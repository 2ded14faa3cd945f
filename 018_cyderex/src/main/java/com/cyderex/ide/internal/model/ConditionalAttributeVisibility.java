/*
 * Exposes a layout "ConditionalAttributeVisibility" element; it adds only its qualified name and
 * public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalAttributeVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalAttributeVisibility}.
 */
public class ConditionalAttributeVisibility extends WebMLElement implements IConditionalAttributeVisibility {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalAttributeVisibility");

	private static final Class<IConditionalAttributeVisibility> PUBLIC_TYPE = IConditionalAttributeVisibility.class;

	public ConditionalAttributeVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalAttributeVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
