/*
 * Base contract for every process model element, built on the model framework element. Each
 * element can navigate up to its project, pool and lane. It can reach down to its description,
 * analyst notes and project documentation, and out through its outgoing message flows.
 */
package com.cyderex.bpm.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Every element of a process model (model id "bpm").
 */
public interface IBPMElement extends IMFElement {

	/**
	 * The model id under which the process model is registered with the model framework.
	 */
	public static final String MODEL_ID = "bpm"; //$NON-NLS-1$

	public IBPMProject getBPMProject();

	public IPool getPool();

	public ILane getLane();

	public String getRootXPath();

	public IDescription getDescription();

	public IAnalystNotes getAnalystNotes();

	public IProjectDocumentation getProjectDocumentation();

	/**
	 * The message flows that leave the element (a pool or a flow node): its MessageFlow children.
	 */
	public List<IMessageFlow> getOutgoingMessageFlowList();
}
