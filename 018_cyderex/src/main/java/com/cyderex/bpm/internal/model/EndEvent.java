/*
 * Flow node for an EndEvent element; BPMNode supplies its flows, and this class adds its qualified
 * name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IEndEvent;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * EndEvent element (IEndEvent).
 */
public class EndEvent extends BPMNode implements IEndEvent {

	public static final QName QNAME = getQName("EndEvent");

	private static final Class<IEndEvent> PUBLIC_TYPE = IEndEvent.class;

	public EndEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IEndEvent> getPublicType() {
		return PUBLIC_TYPE;
	}
}
