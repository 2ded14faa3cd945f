/*
 * Navigates from a marker to its model elements. It takes the first given element that has a
 * top-level abstract page and selects that page in the graph editor's viewer. It then shows the
 * grid view, selects all given elements there and switches to the requested property tab.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFGotoMarkerHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.grid.views.GridView;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;

public class SiteViewGotoMarkerHandler implements IMFGotoMarkerHandler {

	public void gotoMarker(MFGraphEditor editor, Set<IMFElement> elements,
			String propertytabId) {
		// Any Throwable thrown along the way is caught and ignored, so navigation simply stops at
		// the failing step.
		try {
			IMFElement topLevelElement = null;
			for (IMFElement element : elements) {
				topLevelElement = WebModelHelper
						.getTopLevelAbstractPage(element);
				// The loop stops at the first element that resolves; if none does, nothing is
				// selected.
				if (topLevelElement != null) {
					break;
				}
			}

			if (topLevelElement == null) {
				return;
			}
			MFScrollingGraphicalViewer graphicalViewer = editor
					.getMFScrollingGraphicalViewer();
			ISelection newSelection = SelectionHelper
					.createNewSelection(
							Collections.singleton(topLevelElement),
							graphicalViewer);
			// The grid view is opened only when the selection built from the page is non-empty.
			if (newSelection != null && !newSelection.isEmpty()) {
				graphicalViewer.setSelection(newSelection);
				IWorkbenchPage activeWorkbenchPage = Workbenches
						.getActivePage();
				IViewPart showView = activeWorkbenchPage
						.showView(IWRUIConstants.ID_GRID_VIEW);
				// Pending UI events are consumed between showing the view and selecting elements
				// in it.
				MFUIPlugin.consumeUIEvents();
				((GridView) showView).select(elements);
				SelectionHelper.selectPropertyTab(propertytabId);
			}
		} catch (Throwable ex) {
		}
	}
}
