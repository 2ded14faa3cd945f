/*
 * Shared base for task-like nodes whose boundary events sit under an AssociatedEvents child.
 * getAssociatedEventList reaches those events directly by path. It yields the same children as
 * AssociatedEvents.getAssociatedEventList without fetching that element first.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IIntermediateCatching;

import java.util.List;

import org.dom4j.Element;

/**
 * Base of task, subprocess and embedded subprocess: their boundary events are the children of
 * their AssociatedEvents element.
 */
public abstract class AbstractTask extends BPMNode implements IAbstractTask {

	public AbstractTask(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IAssociatedEvents getAssociatedEvents() {
		return selectSingleElement("AssociatedEvents");
	}

	public List<IIntermediateCatching> getAssociatedEventList() {
		return selectElements("AssociatedEvents/*");
	}
}
