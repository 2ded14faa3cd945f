/*
 * Wraps an IntermediateEvent element as a process node with no accessors of its own; getPublicType
 * reports IIntermediateEvent, the key under which BPMModelInitializer registers this class.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateEvent;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateEvent element (IIntermediateEvent).
 */
public class IntermediateEvent extends BPMNode implements IIntermediateEvent {

	public static final QName QNAME = getQName("IntermediateEvent");

	private static final Class<IIntermediateEvent> PUBLIC_TYPE = IIntermediateEvent.class;

	public IntermediateEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateEvent> getPublicType() {
		return PUBLIC_TYPE;
	}
}
