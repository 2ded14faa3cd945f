/*
 * Wraps an OutputCoupling element with no accessors of its own; signal start, catching signal and
 * subprocess elements list these as children.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IOutputCoupling;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * OutputCoupling element (IOutputCoupling).
 */
public class OutputCoupling extends BPMElement implements IOutputCoupling {

	public static final QName QNAME = getQName("OutputCoupling");

	private static final Class<IOutputCoupling> PUBLIC_TYPE = IOutputCoupling.class;

	public OutputCoupling(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IOutputCoupling> getPublicType() {
		return PUBLIC_TYPE;
	}
}
