/*
 * End event node that lists its InputCoupling children, in addition to the flow lists it gets from
 * BPMNode.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IInputCoupling;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndMessage element (IEndMessage).
 */
public class EndMessage extends BPMNode implements IEndMessage {

	public static final QName QNAME = getQName("EndMessage");

	private static final Class<IEndMessage> PUBLIC_TYPE = IEndMessage.class;

	public EndMessage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndMessage> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IInputCoupling> getInputCouplingList() {
		// Only direct InputCoupling children, in document order.
		return selectElements("InputCoupling");
	}
}
