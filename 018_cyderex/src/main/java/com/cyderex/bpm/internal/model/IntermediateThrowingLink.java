/*
 * Wraps an IntermediateThrowingLink element as a process node with nothing beyond the base node;
 * the initializer finds it through QNAME or IIntermediateThrowingLink.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateThrowingLink;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateThrowingLink element (IIntermediateThrowingLink).
 */
public class IntermediateThrowingLink extends BPMNode implements IIntermediateThrowingLink {

	public static final QName QNAME = getQName("IntermediateThrowingLink");

	private static final Class<IIntermediateThrowingLink> PUBLIC_TYPE = IIntermediateThrowingLink.class;

	public IntermediateThrowingLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateThrowingLink> getPublicType() {
		return PUBLIC_TYPE;
	}
}
