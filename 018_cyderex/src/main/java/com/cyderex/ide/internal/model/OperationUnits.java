/*
 * Wraps an OperationUnits element as an IOperationUnits. getPublicType always reports that
 * interface, and WebMLElement uses it as the key when it looks up the clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IOperationUnits;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IOperationUnits}.
 */
public class OperationUnits extends WebMLElement implements IOperationUnits {

	public static final QName QNAME = getQName("OperationUnits");

	private static final Class<IOperationUnits> PUBLIC_TYPE = IOperationUnits.class;

	public OperationUnits(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IOperationUnits> getPublicType() {
		return PUBLIC_TYPE;
	}
}
