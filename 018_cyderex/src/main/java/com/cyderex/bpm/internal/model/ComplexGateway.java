/*
 * Flow node for a ComplexGateway element. Its incoming and outgoing flows come from BPMNode, and
 * this class supplies only its qualified name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IComplexGateway;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * ComplexGateway element (IComplexGateway).
 */
public class ComplexGateway extends BPMNode implements IComplexGateway {

	public static final QName QNAME = getQName("ComplexGateway");

	private static final Class<IComplexGateway> PUBLIC_TYPE = IComplexGateway.class;

	public ComplexGateway(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IComplexGateway> getPublicType() {
		return PUBLIC_TYPE;
	}
}
