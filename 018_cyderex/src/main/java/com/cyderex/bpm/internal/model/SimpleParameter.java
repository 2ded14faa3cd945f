/*
 * Wraps a SimpleParameter element with no accessors of its own; SimpleParameters lists these as
 * its children.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ISimpleParameter;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * SimpleParameter element (ISimpleParameter).
 */
public class SimpleParameter extends BPMElement implements ISimpleParameter {

	public static final QName QNAME = getQName("SimpleParameter");

	private static final Class<ISimpleParameter> PUBLIC_TYPE = ISimpleParameter.class;

	public SimpleParameter(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISimpleParameter> getPublicType() {
		return PUBLIC_TYPE;
	}
}
