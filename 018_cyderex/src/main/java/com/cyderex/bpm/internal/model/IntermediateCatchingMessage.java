/*
 * Intermediate catching node that lists its OutputCoupling children, in addition to the incoming
 * and outgoing flows it gets from BPMNode.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IOutputCoupling;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingMessage element (IIntermediateCatchingMessage).
 */
public class IntermediateCatchingMessage extends BPMNode implements IIntermediateCatchingMessage {

	public static final QName QNAME = getQName("IntermediateCatchingMessage");

	private static final Class<IIntermediateCatchingMessage> PUBLIC_TYPE = IIntermediateCatchingMessage.class;

	public IntermediateCatchingMessage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateCatchingMessage> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IOutputCoupling> getOutputCouplingList() {
		// Only direct OutputCoupling children are returned, in document order.
		return selectElements("OutputCoupling");
	}
}
