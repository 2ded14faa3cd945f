package com.cyderex.commons.eclipse.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;

public final class StatusLines {

	private StatusLines() {}

	/**
	 * Gets the status line manager of the active view or editor in the active
	 * page, if any.
	 * 
	 * @return the status line manager
	 */
	public static IStatusLineManager getActivePartStatusLineManager() {
		// The active view takes precedence over the active editor. Returns null when the page has
		// neither.
		final IViewPart view = Workbenches.getActiveView();
		if (view != null) {
			return view.getViewSite().getActionBars().getStatusLineManager();
		}
		final IEditorPart editor = Workbenches.getActiveEditor();
		if (editor != null) {
			return editor.getEditorSite().getActionBars().getStatusLineManager();
		}
		return null;
	}

}
