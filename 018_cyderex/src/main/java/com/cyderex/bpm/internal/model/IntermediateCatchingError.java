/*
 * Flow node for an IntermediateCatchingError element. Its flows come from BPMNode, and this class
 * supplies only its qualified name and public type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingError;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingError element (IIntermediateCatchingError).
 */
public class IntermediateCatchingError extends BPMNode implements IIntermediateCatchingError {

	public static final QName QNAME = getQName("IntermediateCatchingError");

	private static final Class<IIntermediateCatchingError> PUBLIC_TYPE = IIntermediateCatchingError.class;

	public IntermediateCatchingError(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Callers see the interface, not this internal class.
	 */
	public Class<IIntermediateCatchingError> getPublicType() {
		return PUBLIC_TYPE;
	}
}
