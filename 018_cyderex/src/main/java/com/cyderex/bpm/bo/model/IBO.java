/*
 * Public view of the business object root: its property list and its two comment containers, on
 * top of the shared model framework's root element contract.
 */
package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

/**
 * Root of a business object file: the business object and its properties.
 */
public interface IBO extends IMFRootElement, IBPMBOElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "BusinessObject"; //$NON-NLS-1$

	List<IProperty> getPropertyList();

	IAnalystNotes getAnalystNotes();

	IProjectDocumentation getProjectDocumentation();
}
