/*
 * Checks that listeners which a virtual tool-tip leaves on a parent cope with events after their
 * control is gone. One label gets a tip through VirtualToolTipFactory, another through
 * VirtualToolTip.setVirtualToolTip, both are disposed, and then only the parent receives mouse
 * events. The test passes when no exception is thrown.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Virtual tool-tips stay on the parent of their control, which outlives the control.
 */
public class VirtualToolTipFactoryTest {

	@Test
	public void parentEventsAfterTheControlIsDisposedAreIgnored() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite parent = new Composite(shell, SWT.NONE);
			Label label = new Label(parent, SWT.NONE);
			new VirtualToolTipFactory(new VirtualToolTipFactory.ToolTipProvider() {
				public Object getSubject(Control ctrl, Point pt) {
					return "subject";
				}

				public String getToolTip(Object subject, Point pt) {
					return "tip";
				}

				public Point getShellLocation(Point pt, Object subject) {
					return pt;
				}
			}).apply(label);
			Label other = new Label(parent, SWT.NONE);
			VirtualToolTip.setVirtualToolTip(other, new VirtualToolTip.ToolTipProvider() {
				public String getToolTip(Control ctrl, Point pt) {
					return "tip";
				}
			});
			label.dispose();
			other.dispose();
			// Both a move and a hover reach the parent; the providers ignore the point, so they
			// would answer at any location.
			for (int type : new int[] { SWT.MouseMove, SWT.MouseHover }) {
				Event event = new Event();
				event.x = 1;
				event.y = 1;
				parent.notifyListeners(type, event);
			}
		} finally {
			shell.dispose();
		}
	}
}
