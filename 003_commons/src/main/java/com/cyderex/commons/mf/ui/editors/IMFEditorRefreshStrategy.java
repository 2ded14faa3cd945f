/*
 * Refresh strategy for graphical editors over graphical edit parts, adding a refresh of the graph
 * comment.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;

import org.eclipse.gef.GraphicalEditPart;

public interface IMFEditorRefreshStrategy extends IMFRefreshStrategy<Object, GraphicalEditPart> {
	/**
	 * EMPTY ignores change events and never asks for a title refresh; its other members come from
	 * AbstractEditorRefreshStrategy.
	 */
	public static final IMFEditorRefreshStrategy EMPTY = new AbstractEditorRefreshStrategy() {
		@Override
		public void refresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> h) {
			// Do nothing.
		}

		@Override
		public boolean refreshTitle(IMFElement e, MFElementChangedEvent event) {
			return false;
		}
	};

	void refreshGraphComment(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> h);
}
