/*
 * Request for inserting horizontal or vertical space, named by its direction, whose drag tracker
 * restricts moves to that one axis. Move requests from the tracker zero the off-axis delta before
 * storing it, while clone drags get a plain, unconstrained request.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.internal.mf.ui.tools.DragEditPartsTracker2;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.ChangeBoundsRequest;

public class InsertSpaceRequest extends ChangeBoundsRequest {

	private final boolean horizontal;

	public InsertSpaceRequest(boolean horizontal) {
		super("insert " + (horizontal ? "horizontal" : "vertical") + " space");
		this.horizontal = horizontal;
	}


	public DragTracker createDragTracker(EditPart editPart) {
		return new InsertSpaceDragEditPartsTracker(editPart, horizontal);
	}

	static class InsertSpaceDragEditPartsTracker extends DragEditPartsTracker2 {
		final boolean horizontal;

		public InsertSpaceDragEditPartsTracker(EditPart editPart, boolean horizontal) {
			super(editPart);
			this.horizontal = horizontal;
		}

		@Override
		protected Request createTargetRequest() {
			if (isCloneActive()) {
				return new ChangeBoundsRequest("clone");
			}

			// Constrain the move to the insertion direction
			return new ChangeBoundsRequest("move") {
				@Override
				public void setMoveDelta(Point p) {
					if (horizontal) {
						p.y = 0;
					} else {
						p.x = 0;
					}
					super.setMoveDelta(p);
				}
			};
		}
	}
}
