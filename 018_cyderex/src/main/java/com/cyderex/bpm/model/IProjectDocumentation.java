/*
 * Declares the project documentation element type, whose documentation entries are returned as a
 * list by getDocumentationList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * ProjectDocumentation element of a process model.
 */
public interface IProjectDocumentation extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ProjectDocumentation"; //$NON-NLS-1$

	public List<IDocumentation> getDocumentationList();
}
