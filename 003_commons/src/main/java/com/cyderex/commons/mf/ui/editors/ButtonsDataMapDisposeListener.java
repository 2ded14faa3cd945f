/*
 * Disposes an MFGraphEditor.ButtonsDataMap when the widget it listens on is disposed. Any
 * Throwable is logged to the plugin bundle so a failure does not propagate out of the dispose
 * notification.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

class ButtonsDataMapDisposeListener implements DisposeListener {
	final MFGraphEditor.ButtonsDataMap buttonsDataMap;

	ButtonsDataMapDisposeListener(MFGraphEditor.ButtonsDataMap buttonsDataMap) {
		this.buttonsDataMap = buttonsDataMap; 
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		try {
			buttonsDataMap.dispose();
		} catch (Throwable t) {
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
	}
}
