/*
 * Wraps an IntermediateThrowingMultiple element as a process node with no accessors of its own;
 * its QNAME and public interface both lead to this class in BPMModelInitializer.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateThrowingMultiple;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateThrowingMultiple element (IIntermediateThrowingMultiple).
 */
public class IntermediateThrowingMultiple extends BPMNode implements IIntermediateThrowingMultiple {

	public static final QName QNAME = getQName("IntermediateThrowingMultiple");

	private static final Class<IIntermediateThrowingMultiple> PUBLIC_TYPE = IIntermediateThrowingMultiple.class;

	public IntermediateThrowingMultiple(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateThrowingMultiple> getPublicType() {
		return PUBLIC_TYPE;
	}
}
