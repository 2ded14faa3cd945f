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
	 * Each entry is an IDocumentation, which is a localized comment.
	 */
	public List<IDocumentation> getDocumentationList ();

}
