/*
 * Wraps a StartSignal element as a process node and lists its OutputCoupling elements, as
 * IntermediateCatchingSignal does.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IStartSignal;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * StartSignal element (IStartSignal).
 */
public class StartSignal extends BPMNode implements IStartSignal {

	public static final QName QNAME = getQName("StartSignal");

	private static final Class<IStartSignal> PUBLIC_TYPE = IStartSignal.class;

	public StartSignal(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStartSignal> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path OutputCoupling, so the list is empty when there are none.
	 */
	public List<IOutputCoupling> getOutputCouplingList() {
		return selectElements("OutputCoupling");
	}
}
