package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Holds the documentation entries of one property.
 */
public interface IProjectDocumentation extends IMFElement, IBPMBOElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ProjectDocumentation"; //$NON-NLS-1$

	List<IDocumentation> getDocumentationList();
}
