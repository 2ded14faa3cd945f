/*
 * Container element for an activity's boundary events, which its list returns typed as
 * intermediate catching events.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * The boundary events of an activity.
 */
public interface IAssociatedEvents extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AssociatedEvents"; //$NON-NLS-1$

	public List<IIntermediateCatching> getAssociatedEventList();
}
