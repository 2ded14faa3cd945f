/*
 * Wraps a layout:Field element, one of the children LayoutUnit.getLayoutFieldList returns, and
 * reports ILayoutField as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutField;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILayoutField}.
 */
public class LayoutField extends WebMLElement implements ILayoutField {

	public static final QName QNAME = getQName("layout:Field");

	private static final Class<ILayoutField> PUBLIC_TYPE = ILayoutField.class;

	public LayoutField(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILayoutField> getPublicType() {
		return PUBLIC_TYPE;
	}
}
