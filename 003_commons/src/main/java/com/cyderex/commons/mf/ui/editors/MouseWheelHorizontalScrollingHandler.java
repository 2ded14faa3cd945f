/*
 * Turns the mouse wheel's event count into horizontal scrolling, but only for an
 * MFScrollingGraphicalViewer; any other viewer ignores the event. The constructor is private, so
 * SINGLETON is the only instance.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.swt.widgets.Event;

public class MouseWheelHorizontalScrollingHandler implements MouseWheelHandler {
	public static final MouseWheelHandler SINGLETON = new MouseWheelHorizontalScrollingHandler();

	private MouseWheelHorizontalScrollingHandler() {
		super();
	}

	public void handleMouseWheel(Event event, EditPartViewer viewer) {
		if (viewer instanceof MFScrollingGraphicalViewer) {
			int cnt = event.count;
			((MFScrollingGraphicalViewer) viewer).scrollHorizontal(cnt);
		}
	}
}
