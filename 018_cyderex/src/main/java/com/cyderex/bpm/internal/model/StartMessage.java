/*
 * Wraps a StartMessage element as a process node with no accessors beyond getPublicType; the
 * initializer registers it under QNAME and IStartMessage.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IStartMessage;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * StartMessage element (IStartMessage).
 */
public class StartMessage extends BPMNode implements IStartMessage {

	public static final QName QNAME = getQName("StartMessage");

	private static final Class<IStartMessage> PUBLIC_TYPE = IStartMessage.class;

	public StartMessage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStartMessage> getPublicType() {
		return PUBLIC_TYPE;
	}
}
