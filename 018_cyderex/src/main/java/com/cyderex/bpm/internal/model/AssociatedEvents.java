/*
 * Wraps the AssociatedEvents container of a task-like node; getPublicType supplies
 * IAssociatedEvents as the key for its clipboard handler.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IIntermediateCatching;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * AssociatedEvents element (IAssociatedEvents).
 */
public class AssociatedEvents extends BPMElement implements IAssociatedEvents {

	public static final QName QNAME = getQName("AssociatedEvents");

	private static final Class<IAssociatedEvents> PUBLIC_TYPE = IAssociatedEvents.class;

	public AssociatedEvents(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAssociatedEvents> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IIntermediateCatching> getAssociatedEventList() {
		// Returns every child element whatever its name. The list is typed as
		// IIntermediateCatching, so callers treat each child as one.
		return selectElements("*");
	}
}
