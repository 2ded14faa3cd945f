/*
 * Property element of the bpmbo model. It exposes a list of case values and single AnalystNotes
 * and ProjectDocumentation elements.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IProperty extends IMFElement, IBPMBOElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Property"; //$NON-NLS-1$

	List<ICaseValue> getCaseValueList();

	IAnalystNotes getAnalystNotes();

	IProjectDocumentation getProjectDocumentation();
}
