/*
 * Exposes a layout "ConditionalFieldVisibility" element; it adds only its qualified name and
 * public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalFieldVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalFieldVisibility}.
 */
public class ConditionalFieldVisibility extends WebMLElement implements IConditionalFieldVisibility {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalFieldVisibility");

	private static final Class<IConditionalFieldVisibility> PUBLIC_TYPE = IConditionalFieldVisibility.class;

	public ConditionalFieldVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalFieldVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
