/*
 * Moves a graph editor to a marked element, given the old hierarchy as a set of elements.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

import java.util.Set;

public interface IMFGotoMarkerHandler {
	public void gotoMarker(MFGraphEditor graphEditor, Set<IMFElement> oldHierarchy, String element);
}
