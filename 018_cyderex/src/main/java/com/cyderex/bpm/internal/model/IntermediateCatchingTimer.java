/*
 * Wraps an IntermediateCatchingTimer element as a process node and lists its Trigger elements,
 * which the initializer maps to the Trigger class.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.ITrigger;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * IntermediateCatchingTimer element (IIntermediateCatchingTimer).
 */
public class IntermediateCatchingTimer extends BPMNode implements IIntermediateCatchingTimer {

	public static final QName QNAME = getQName("IntermediateCatchingTimer");

	private static final Class<IIntermediateCatchingTimer> PUBLIC_TYPE = IIntermediateCatchingTimer.class;

	public IntermediateCatchingTimer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IIntermediateCatchingTimer> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path Trigger, so the list holds only elements found at that step and
	 * may be empty.
	 */
	public List<ITrigger> getTriggerList() {
		return selectElements("Trigger");
	}
}
