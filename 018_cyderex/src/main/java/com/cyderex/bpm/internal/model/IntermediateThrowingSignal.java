/*
 * Wraps an IntermediateThrowingSignal element as a process node and lists its InputCoupling
 * elements. It mirrors IntermediateCatchingSignal, which lists OutputCoupling instead.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateThrowingSignal element (IIntermediateThrowingSignal).
 */
public class IntermediateThrowingSignal extends BPMNode implements IIntermediateThrowingSignal {

	public static final QName QNAME = getQName("IntermediateThrowingSignal");

	private static final Class<IIntermediateThrowingSignal> PUBLIC_TYPE = IIntermediateThrowingSignal.class;

	public IntermediateThrowingSignal(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateThrowingSignal> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path InputCoupling, so the list may be empty when the element has no
	 * such children.
	 */
	public List<IInputCoupling> getInputCouplingList() {
		return selectElements("InputCoupling");
	}
}
