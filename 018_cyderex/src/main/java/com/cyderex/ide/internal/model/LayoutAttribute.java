/*
 * Wraps a layout:Attribute element, one of the children LayoutUnit.getLayoutAttributeList returns,
 * and reports ILayoutAttribute as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutAttribute;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILayoutAttribute}.
 */
public class LayoutAttribute extends WebMLElement implements ILayoutAttribute {

	public static final QName QNAME = getQName("layout:Attribute");

	private static final Class<ILayoutAttribute> PUBLIC_TYPE = ILayoutAttribute.class;

	public LayoutAttribute(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILayoutAttribute> getPublicType() {
		return PUBLIC_TYPE;
	}
}
