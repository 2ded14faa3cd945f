/*
 * Wraps a Trigger element with no accessors of its own; both timer node classes list these.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.ITrigger;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Trigger element (ITrigger).
 */
public class Trigger extends BPMElement implements ITrigger {

	public static final QName QNAME = getQName("Trigger");

	private static final Class<ITrigger> PUBLIC_TYPE = ITrigger.class;

	public Trigger(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ITrigger> getPublicType() {
		return PUBLIC_TYPE;
	}
}
