package com.cyderex.commons.mf.ui.editors.dnd;

import com.cyderex.commons.mf.ui.tools.IMFCreationTool;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.gef.requests.CreateRequest;

public class CreationTransferDropTargetListener extends
		AbstractTransferDropTargetListener {

	/**
	 * Creates a new listener for the given viewer.
	 * 
	 * @param viewer
	 *            the viewer to be a drop target for this listener; must not be
	 *            <code>null</code>
	 */
	public CreationTransferDropTargetListener(EditPartViewer viewer) {
		super(viewer, GraphicalViewerTransfer.INSTANCE);
	}

	/**
	 * The request comes from the tool held by the shared transfer, so a drop needs a tool set
	 * there first; with none, this fails.
	 */
	protected Request createTargetRequest() {
		IMFCreationTool creationTool = GraphicalViewerTransfer.INSTANCE
				.getCreationTool();
		return creationTool.createTargetRequest();
	}

	protected void updateTargetRequest() {
		// Assumes the tool's target request is a CreateRequest.
		CreateRequest request = (CreateRequest) getTargetRequest();
		request.setLocation(getDropLocation());
	}
}
