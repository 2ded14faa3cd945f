/*
 * Wraps a Property element with no accessors of its own, registered by QNAME and IProperty.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IProperty;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Property element (IProperty).
 */
public class Property extends BPMElement implements IProperty {

	public static final QName QNAME = getQName("Property");

	private static final Class<IProperty> PUBLIC_TYPE = IProperty.class;

	public Property(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IProperty> getPublicType() {
		return PUBLIC_TYPE;
	}
}
