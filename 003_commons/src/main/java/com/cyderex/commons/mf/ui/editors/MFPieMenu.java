/*
 * Shows a pie menu on a graph edit part through a lazily created control, but only when that part
 * is its viewer's sole selection.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class MFPieMenu {

	private MFPieMenuControl control;

	private final MFPieMenuControl getControl() {
		if (this.control == null) {
			this.control = new MFPieMenuControl();
		}
		return this.control;
	}

	public final boolean active(final GraphicalEditPart editPart) {
		if (editPart == null) {
			return false;
		}

		StructuredSelection viewerSelection = null;
		try {
			viewerSelection = (StructuredSelection) editPart.getViewer()
					.getSelection();
		} catch (Throwable e) {
		}

		// Any failure reading the selection, including a selection that is not a
		// StructuredSelection, leaves it null, so nothing is shown. syncExec blocks until the
		// control is activated on the UI thread.
		if (viewerSelection != null && viewerSelection.size() == 1
				&& viewerSelection.getFirstElement() == editPart) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					getControl().active(editPart);
				}
			});
			return true;
		} else {
			return false;
		}
	}

	public final void deactive() {
		getControl().deactive();
	}
}
