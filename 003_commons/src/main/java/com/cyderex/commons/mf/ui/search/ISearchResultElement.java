/*
 * Defines one search hit: where it was found, its names, project and file, its display image and
 * editor paths, and its marker creator. The property tab id and the indirect flag are the only
 * setters, so those are the only values callers can change after a result is built.
 * SEARCH_RESULT_COMPARATOR gives results a stable order.
 */
package com.cyderex.commons.mf.ui.search;

import java.util.Comparator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * A result of a search.
 */
public interface ISearchResultElement {
	String getLocation();

	String getElementName();

	String getPublicTypeName();

	boolean isIndirect();

	IProject getProject();

	IFile getFile();

	void remove();

	boolean belongsToOtherProject();

	void setPropertyTabId(String propertyTab);

	void setIndirect(boolean indirect);

	String getName();

	Image getImage();

	String getGraphEditorPath();

	String getGraphEditorInputPath();

	Object getPropertyTabId();

	ISearchElementMarkerCreator getMarkerCreator();

	String getModelId();

	/**
	 * Orders results by public type name, then by element name, both ignoring case. For example,
	 * ("Task", "b") sorts before ("task", "C") because the type names tie and "b" comes before
	 * "c".
	 */
	Comparator<ISearchResultElement> SEARCH_RESULT_COMPARATOR = new Comparator<ISearchResultElement>() {
		@Override
		public int compare(ISearchResultElement i1, ISearchResultElement i2) {
			int c = i1.getPublicTypeName().compareToIgnoreCase(i2.getPublicTypeName());
			if(c == 0) {
				return i1.getElementName().compareToIgnoreCase(i2.getElementName());
			}
			return c;
		}
	};
}
