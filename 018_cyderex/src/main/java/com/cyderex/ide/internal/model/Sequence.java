/*
 * Wraps a dom4j element that belongs to a model as an ISequence, and reports that interface as its
 * public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISequence;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISequence}.
 */
public class Sequence extends WebMLElement implements ISequence {

	public static final QName QNAME = getQName("temp:Sequence");

	private static final Class<ISequence> PUBLIC_TYPE = ISequence.class;

	public Sequence(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Gives callers the interface class rather than this implementation class.
	 */
	public Class<ISequence> getPublicType() {
		return PUBLIC_TYPE;
	}
}
