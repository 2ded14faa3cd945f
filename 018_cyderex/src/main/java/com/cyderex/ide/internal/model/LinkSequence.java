/*
 * Wraps a LinkSequence element, the kind MasterPage.getLinkSequenceList returns, and reports
 * ILinkSequence as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILinkSequence;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILinkSequence}.
 */
public class LinkSequence extends WebMLElement implements ILinkSequence {

	public static final QName QNAME = getQName("LinkSequence");

	private static final Class<ILinkSequence> PUBLIC_TYPE = ILinkSequence.class;

	public LinkSequence(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILinkSequence> getPublicType() {
		return PUBLIC_TYPE;
	}
}
