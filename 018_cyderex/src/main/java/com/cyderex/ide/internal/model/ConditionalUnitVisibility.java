/*
 * Exposes a layout "ConditionalUnitVisibility" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalUnitVisibility;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalUnitVisibility}.
 */
public class ConditionalUnitVisibility extends WebMLElement implements IConditionalUnitVisibility {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalUnitVisibility");

	private static final Class<IConditionalUnitVisibility> PUBLIC_TYPE = IConditionalUnitVisibility.class;

	public ConditionalUnitVisibility(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalUnitVisibility> getPublicType() {
		return PUBLIC_TYPE;
	}
}
