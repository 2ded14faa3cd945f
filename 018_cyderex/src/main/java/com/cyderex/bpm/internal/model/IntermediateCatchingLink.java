/*
 * Flow node for an IntermediateCatchingLink element. BPMNode supplies its flow lists, and this
 * class adds its qualified name and public interface type.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingLink;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingLink element (IIntermediateCatchingLink).
 */
public class IntermediateCatchingLink extends BPMNode implements IIntermediateCatchingLink {

	public static final QName QNAME = getQName("IntermediateCatchingLink");

	private static final Class<IIntermediateCatchingLink> PUBLIC_TYPE = IIntermediateCatchingLink.class;

	public IntermediateCatchingLink(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Reports the interface rather than this class.
	 */
	public Class<IIntermediateCatchingLink> getPublicType() {
		return PUBLIC_TYPE;
	}
}
