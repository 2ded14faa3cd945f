/*
 * Disposes the current sub-tool popup through the runner whenever a traversal key event reaches
 * the control, provided the control and its shell still exist and the shell is visible. Exceptions
 * are logged through the plugin bundle and do not propagate to SWT.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton.ISubToolEntryRunner;

import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class DisposeOnTraverseListener implements TraverseListener {
	private final Control control;
	private final ISubToolEntryRunner subToolEntryRunner;

	DisposeOnTraverseListener(Control control, ISubToolEntryRunner runner) {
		this.control = control;
		this.subToolEntryRunner = runner;
	}
	
	public void keyTraversed(TraverseEvent event) {
		try {
			if(control == null || control.isDisposed()) {
				return;
			}
			Shell shell = control.getShell();
			if(shell.isDisposed() || !shell.isVisible()) {
				return;
			}
			subToolEntryRunner.disposeLastShell();
		} catch (Throwable e1) {
			Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
		}
	}
}
