/*
 * End event node that lists its InputCoupling children, alongside the incoming and outgoing flows
 * it gets from BPMNode.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IInputCoupling;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndSignal element (IEndSignal).
 */
public class EndSignal extends BPMNode implements IEndSignal {

	public static final QName QNAME = getQName("EndSignal");

	private static final Class<IEndSignal> PUBLIC_TYPE = IEndSignal.class;

	public EndSignal(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndSignal> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IInputCoupling> getInputCouplingList() {
		// Direct InputCoupling children only, in document order.
		return selectElements("InputCoupling");
	}
}
