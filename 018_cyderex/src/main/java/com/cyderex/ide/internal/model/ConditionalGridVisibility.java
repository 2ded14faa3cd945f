/*
 * Exposes a layout "ConditionalGridVisibility" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalGridVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalGridVisibility}.
 */
public class ConditionalGridVisibility extends WebMLElement implements IConditionalGridVisibility {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalGridVisibility");

	private static final Class<IConditionalGridVisibility> PUBLIC_TYPE = IConditionalGridVisibility.class;

	public ConditionalGridVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalGridVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
