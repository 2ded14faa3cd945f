/*
 * Wraps a StartEvent element as a process node with no accessors of its own, registered under its
 * QNAME and IStartEvent.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IStartEvent;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * StartEvent element (IStartEvent).
 */
public class StartEvent extends BPMNode implements IStartEvent {

	public static final QName QNAME = getQName("StartEvent");

	private static final Class<IStartEvent> PUBLIC_TYPE = IStartEvent.class;

	public StartEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStartEvent> getPublicType() {
		return PUBLIC_TYPE;
	}
}
