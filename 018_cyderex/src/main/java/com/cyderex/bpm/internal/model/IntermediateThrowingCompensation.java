/*
 * Wraps an IntermediateThrowingCompensation element as a process node with no accessors of its
 * own. BPMModelInitializer registers it by its QNAME and by IIntermediateThrowingCompensation.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateThrowingCompensation;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateThrowingCompensation element (IIntermediateThrowingCompensation).
 */
public class IntermediateThrowingCompensation extends BPMNode implements IIntermediateThrowingCompensation {

	public static final QName QNAME = getQName("IntermediateThrowingCompensation");

	private static final Class<IIntermediateThrowingCompensation> PUBLIC_TYPE = IIntermediateThrowingCompensation.class;

	public IntermediateThrowingCompensation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateThrowingCompensation> getPublicType() {
		return PUBLIC_TYPE;
	}
}
