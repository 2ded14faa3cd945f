/*
 * Closes the current sub-tool popup when a mouse move over the given control ends outside the
 * popup shell's bounds, which are first shrunk by the arc margin on every side. Events are ignored
 * once the control or its shell is disposed or hidden, and any failure is logged instead of being
 * thrown.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton.ISubToolEntryRunner;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

class CloseOnMouseExitListener implements Listener {
	
	private final Control control;
	private final int arc;
	private final ISubToolEntryRunner subToolEntryRunner;

	CloseOnMouseExitListener(Control control, int arc, ISubToolEntryRunner runner) {
		this.control = control;
		this.arc = arc;
		this.subToolEntryRunner = runner;
	}
	
	public void handleEvent(Event event) {
		try {
			if(control == null || control.isDisposed()) {
				return;
			}
			Shell shell = control.getShell();
			if(shell.isDisposed() || !shell.isVisible()) {
				return;
			}
			final Rectangle shellBounds = shell.getBounds();
			final Rectangle subButtonBounds = control.getBounds();
			// Adds the shell and control origins to the event offset to get display coordinates.
			// Example: a shell at (100,200), a control at (10,5) and an event at (3,4) give
			// (113,209).
			final Point loc = new Point(
					shellBounds.x + subButtonBounds.x + event.x, 
					shellBounds.y + subButtonBounds.y + event.y);
			// Example: with arc 2, a 60x40 shell at (100,200) is tested as (102,202,56,36), so a
			// point on the rounded border already counts as outside.
			final int margin = arc;
			shellBounds.x += margin;
			shellBounds.y += margin;
			shellBounds.width -= 2 * margin;
			shellBounds.height -= 2 * margin;
			if(!shellBounds.contains(loc)) {
				subToolEntryRunner.disposeLastShell();
			} 
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		}
	}
}
