/*
 * Wraps an InputCoupling element, adding to BPMElement only its qualified name and public
 * interface type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IInputCoupling;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * InputCoupling element (IInputCoupling).
 */
public class InputCoupling extends BPMElement implements IInputCoupling {

	public static final QName QNAME = getQName("InputCoupling");

	private static final Class<IInputCoupling> PUBLIC_TYPE = IInputCoupling.class;

	public InputCoupling(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IInputCoupling> getPublicType() {
		return PUBLIC_TYPE;
	}
}
