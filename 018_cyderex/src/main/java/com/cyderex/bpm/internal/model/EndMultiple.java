/*
 * Flow node for an EndMultiple element; its flow lists come from BPMNode, and it adds only its
 * qualified name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndMultiple;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndMultiple element (IEndMultiple).
 */
public class EndMultiple extends BPMNode implements IEndMultiple {

	public static final QName QNAME = getQName("EndMultiple");

	private static final Class<IEndMultiple> PUBLIC_TYPE = IEndMultiple.class;

	public EndMultiple(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndMultiple> getPublicType() {
		return PUBLIC_TYPE;
	}
}
