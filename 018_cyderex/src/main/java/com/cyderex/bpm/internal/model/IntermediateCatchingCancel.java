/*
 * Flow node for an IntermediateCatchingCancel element. Its incoming and outgoing flows come from
 * BPMNode, and this class supplies only its qualified name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingCancel;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingCancel element (IIntermediateCatchingCancel).
 */
public class IntermediateCatchingCancel extends BPMNode implements IIntermediateCatchingCancel {

	public static final QName QNAME = getQName("IntermediateCatchingCancel");

	private static final Class<IIntermediateCatchingCancel> PUBLIC_TYPE = IIntermediateCatchingCancel.class;

	public IntermediateCatchingCancel(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Callers see the interface, not this internal class.
	 */
	public Class<IIntermediateCatchingCancel> getPublicType() {
		return PUBLIC_TYPE;
	}
}
