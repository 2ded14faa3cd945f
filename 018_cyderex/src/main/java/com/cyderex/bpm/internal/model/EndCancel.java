/*
 * Flow node for an EndCancel element; its flow lists come from BPMNode, and it adds only its
 * qualified name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndCancel;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndCancel element (IEndCancel).
 */
public class EndCancel extends BPMNode implements IEndCancel {

	public static final QName QNAME = getQName("EndCancel");

	private static final Class<IEndCancel> PUBLIC_TYPE = IEndCancel.class;

	public EndCancel(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndCancel> getPublicType() {
		return PUBLIC_TYPE;
	}
}
