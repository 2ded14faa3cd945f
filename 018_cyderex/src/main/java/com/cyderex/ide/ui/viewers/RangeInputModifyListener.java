/*
 * Re-runs the range dialog's text-field validation on every text change, so the dialog's check
 * follows the latest input.
 */
package com.cyderex.ide.ui.viewers;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class RangeInputModifyListener implements ModifyListener {

	final WRLogTableViewer.RangeInputDialog dialog;

	RangeInputModifyListener(WRLogTableViewer.RangeInputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		this.dialog.validateTextField();
	}
}
