/*
 * Handles drops of GridTreeTransfer data on a GEF viewer, describing each drop with a
 * GridTransferRequest.
 */
package com.cyderex.ide.ui.grid.dnd;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.viewers.IStructuredSelection;

public class GridTransferDropTargetListener extends
		AbstractTransferDropTargetListener {
	public GridTransferDropTargetListener(EditPartViewer viewer) {
		super(viewer, GridTreeTransfer.INSTANCE);
	}

	protected Request createTargetRequest() {
		GridTransferRequest request = new GridTransferRequest();
		// The dragged selection comes from the shared transfer singleton rather than the drop
		// event, and the cast expects an IStructuredSelection to be stored there.
		request.setSourceSelection((IStructuredSelection) GridTreeTransfer.INSTANCE
				.getObject());
		return request;
	}

	protected void updateTargetRequest() {
		GridTransferRequest request = (GridTransferRequest) getTargetRequest();
		request.setLocation(getDropLocation());
	}
}
