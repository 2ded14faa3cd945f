/*
 * Wraps an IntermediateThrowingMessage element as a process node and lists its InputCoupling
 * elements, which the initializer maps to the InputCoupling class.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateThrowingMessage element (IIntermediateThrowingMessage).
 */
public class IntermediateThrowingMessage extends BPMNode implements IIntermediateThrowingMessage {

	public static final QName QNAME = getQName("IntermediateThrowingMessage");

	private static final Class<IIntermediateThrowingMessage> PUBLIC_TYPE = IIntermediateThrowingMessage.class;

	public IntermediateThrowingMessage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateThrowingMessage> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path InputCoupling; Subprocess and IntermediateThrowingSignal select
	 * the same path the same way.
	 */
	public List<IInputCoupling> getInputCouplingList() {
		return selectElements("InputCoupling");
	}
}
