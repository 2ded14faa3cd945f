/*
 * Wraps a StartMultiple element as a process node with no accessors of its own;
 * BPMModelInitializer maps its QNAME and IStartMultiple to this class.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IStartMultiple;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * StartMultiple element (IStartMultiple).
 */
public class StartMultiple extends BPMNode implements IStartMultiple {

	public static final QName QNAME = getQName("StartMultiple");

	private static final Class<IStartMultiple> PUBLIC_TYPE = IStartMultiple.class;

	public StartMultiple(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStartMultiple> getPublicType() {
		return PUBLIC_TYPE;
	}
}
