/*
 * Flow node for an IntermediateCatchingCompensation element. BPMNode supplies its incoming and
 * outgoing flow lists, and this class adds only its qualified name and public interface type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingCompensation;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingCompensation element (IIntermediateCatchingCompensation).
 */
public class IntermediateCatchingCompensation extends BPMNode implements IIntermediateCatchingCompensation {

	public static final QName QNAME = getQName("IntermediateCatchingCompensation");

	private static final Class<IIntermediateCatchingCompensation> PUBLIC_TYPE = IIntermediateCatchingCompensation.class;

	public IntermediateCatchingCompensation(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Callers get the interface type, never this class.
	 */
	public Class<IIntermediateCatchingCompensation> getPublicType() {
		return PUBLIC_TYPE;
	}
}
