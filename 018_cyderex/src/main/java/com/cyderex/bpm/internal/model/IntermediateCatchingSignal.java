/*
 * Wraps an IntermediateCatchingSignal XML element as a process node and lists its OutputCoupling
 * elements. BPMModelInitializer maps QNAME and IIntermediateCatchingSignal to this class.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IOutputCoupling;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingSignal element (IIntermediateCatchingSignal).
 */
public class IntermediateCatchingSignal extends BPMNode implements IIntermediateCatchingSignal {

	public static final QName QNAME = getQName("IntermediateCatchingSignal");

	private static final Class<IIntermediateCatchingSignal> PUBLIC_TYPE = IIntermediateCatchingSignal.class;

	public IntermediateCatchingSignal(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateCatchingSignal> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path OutputCoupling. The IOutputCoupling element type comes only
	 * from the generic return of selectElements.
	 */
	public List<IOutputCoupling> getOutputCouplingList() {
		return selectElements("OutputCoupling");
	}
}
