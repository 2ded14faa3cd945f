/*
 * Wraps a SubType element as an ISubType with no accessors of its own. Its behaviour comes from
 * WebMLElement, and ISubType selects its clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISubType;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISubType}.
 */
public class SubType extends WebMLElement implements ISubType {

	public static final QName QNAME = getQName("SubType");

	private static final Class<ISubType> PUBLIC_TYPE = ISubType.class;

	public SubType(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISubType> getPublicType() {
		return PUBLIC_TYPE;
	}
}
