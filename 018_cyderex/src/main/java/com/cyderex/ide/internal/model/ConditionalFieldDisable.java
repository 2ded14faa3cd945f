/*
 * Exposes a layout "ConditionalFieldDisable" element; it adds only its qualified name and public
 * type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalFieldDisable;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IConditionalFieldDisable}.
 */
public class ConditionalFieldDisable extends WebMLElement implements IConditionalFieldDisable {

	/**
	 * Bound to the element in the "layout:" namespace.
	 */
	public static final QName QNAME = getQName("layout:ConditionalFieldDisable");

	private static final Class<IConditionalFieldDisable> PUBLIC_TYPE = IConditionalFieldDisable.class;

	public ConditionalFieldDisable(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IConditionalFieldDisable> getPublicType() {
		return PUBLIC_TYPE;
	}
}
