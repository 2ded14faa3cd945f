package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * ProjectDocumentation Interface
 * 
 *
 */
public interface IProjectDocumentation extends IMFElement, IBPMSignalElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ProjectDocumentation"; //$NON-NLS-1$

	/**
	 * Each entry is an IDocumentation, which is a localized comment.
	 */
	public List<IDocumentation> getDocumentationList ();

}
