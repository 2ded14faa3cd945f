/*
 * Wraps a StartTimer element as a process node and lists its Trigger elements, in the same way as
 * IntermediateCatchingTimer.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ITrigger;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * StartTimer element (IStartTimer).
 */
public class StartTimer extends BPMNode implements IStartTimer {

	public static final QName QNAME = getQName("StartTimer");

	private static final Class<IStartTimer> PUBLIC_TYPE = IStartTimer.class;

	public StartTimer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IStartTimer> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects by the relative path Trigger.
	 */
	public List<ITrigger> getTriggerList() {
		return selectElements("Trigger");
	}
}
