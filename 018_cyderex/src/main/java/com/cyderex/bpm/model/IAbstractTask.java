/*
 * Gives an activity's boundary events either through their AssociatedEvents container or directly
 * as a list of catching events.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Task, subprocess or embedded subprocess: an activity that may carry associated (boundary) events.
 */
public interface IAbstractTask extends IBPMNode {

	public IAssociatedEvents getAssociatedEvents();

	public List<IIntermediateCatching> getAssociatedEventList();
}
