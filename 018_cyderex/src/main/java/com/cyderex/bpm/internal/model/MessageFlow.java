/*
 * Wraps a MessageFlow element and resolves the element its to attribute names. The initializer
 * indexes these flows by the same attribute.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IMessageFlow;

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

	public IBPMElement getTarget() {
		// Reads the to attribute, looks that value up as an element id and casts the result; an
		// element of another kind throws ClassCastException here.
		return (IBPMElement) getElementById(valueOf("@to"));
	}
}
