/*
 * Wraps a layout:LayoutParameter element and reports ILayoutParameter as its public type; its
 * QName uses the full LayoutParameter name, unlike the shorter layout:Field or layout:Link.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutParameter;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILayoutParameter}.
 */
public class LayoutParameter extends WebMLElement implements ILayoutParameter {

	public static final QName QNAME = getQName("layout:LayoutParameter");

	private static final Class<ILayoutParameter> PUBLIC_TYPE = ILayoutParameter.class;

	public LayoutParameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILayoutParameter> getPublicType() {
		return PUBLIC_TYPE;
	}
}
