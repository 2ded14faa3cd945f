package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.commons.mf.IMFElement;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * MessageFlow element (IMessageFlow).
 */
public class MessageFlow extends BPMElement implements IMessageFlow {

	public static final QName QNAME = getQName("MessageFlow");

	private static final Class<IMessageFlow> PUBLIC_TYPE = IMessageFlow.class;

	public MessageFlow(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IMessageFlow> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IMFElement getTarget() {
		return getElementById(valueOf("@to"));
	}
}
