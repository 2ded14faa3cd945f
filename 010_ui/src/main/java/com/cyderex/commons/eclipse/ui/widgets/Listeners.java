/*
 * Wraps a widget's listeners for one event type so each runs under a busy cursor, with redraw
 * paused when the event comes from a control. Listeners already wrapped are skipped, so repeated
 * calls never wrap twice, and each wrapper is re-added after the listeners already present.
 */
package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public final class Listeners {

	private Listeners() {}
	
	public static void replaceWithBusyListeners(Widget widget, int eventType) {
		Listener[] listeners = widget.getListeners(eventType);
		for(final Listener listener: listeners) { 
			if (!(listener instanceof BusyListener)) {
				widget.removeListener(eventType, listener);
				widget.addListener(eventType, new BusyListener(listener));
			}
		}
	}
	
	static final class BusyListener implements Listener {
		
		final Listener delegate;
		
		BusyListener(Listener delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public void handleEvent(final Event event) {
			BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
				
				@Override
				public void run() {
					if (event.widget instanceof Control) {
						Control control = (Control) event.widget;
						try {
							// The finally turns redraw back on even if the delegate throws.
							control.setRedraw(false);
							delegate.handleEvent(event);
						}
						finally {
							control.setRedraw(true);
						}
					}
					else {
						delegate.handleEvent(event);
					}
				}
			});
		}
		
	}
	
}
