/*
 * Flow node for an IntermediateCatchingMultiple element. Its incoming and outgoing flows come from
 * BPMNode, and this class supplies only its qualified name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingMultiple;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingMultiple element (IIntermediateCatchingMultiple).
 */
public class IntermediateCatchingMultiple extends BPMNode implements IIntermediateCatchingMultiple {

	public static final QName QNAME = getQName("IntermediateCatchingMultiple");

	private static final Class<IIntermediateCatchingMultiple> PUBLIC_TYPE = IIntermediateCatchingMultiple.class;

	public IntermediateCatchingMultiple(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Callers get the interface type, not this class.
	 */
	public Class<IIntermediateCatchingMultiple> getPublicType() {
		return PUBLIC_TYPE;
	}
}
