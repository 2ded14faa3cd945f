/*
 * Common view of a business object and its properties, so the editor can edit either one's notes
 * and documentation and find it again through getLocation and BORoot.getElement.
 */
package com.cyderex.bpm.core.bo;

/**
 * An element of a business object file as the business object editor edits it: the business
 * object or one of its properties.
 */
public interface IBOElement {

	String getUUID();

	String getAnalystNote();

	void setAnalystNote(String analystNote);

	String getProjectDocumentation();

	void setProjectDocumentation(String projectDocumentation);

	/**
	 * Where the element is in its file, as problem markers and the editor's selection name it.
	 */
	String getLocation();

	BORoot getBORoot();
}
