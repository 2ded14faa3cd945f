/*
 * Wraps a PropertyParameter element with no accessors of its own; the initializer maps it from
 * both its QNAME and IPropertyParameter.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IPropertyParameter;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * PropertyParameter element (IPropertyParameter).
 */
public class PropertyParameter extends BPMElement implements IPropertyParameter {

	public static final QName QNAME = getQName("PropertyParameter");

	private static final Class<IPropertyParameter> PUBLIC_TYPE = IPropertyParameter.class;

	public PropertyParameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IPropertyParameter> getPublicType() {
		return PUBLIC_TYPE;
	}
}
