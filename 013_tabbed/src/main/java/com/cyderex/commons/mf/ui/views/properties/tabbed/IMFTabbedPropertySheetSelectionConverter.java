package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adapter of a part that turns its selection into the one the property sheet shows.
 */
public interface IMFTabbedPropertySheetSelectionConverter {

	/**
	 * @return the selection to show, the given one when nothing is to convert
	 */
	ISelection convert(IWorkbenchPart part, ISelection selection);
}
