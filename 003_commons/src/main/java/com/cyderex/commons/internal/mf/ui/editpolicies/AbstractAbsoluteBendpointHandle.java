/*
 * Shared base for the bendpoint create and move handles. It keeps the bendpoint index given to the
 * drag tracker separate from the drawn-point index that subclasses use to place the handle, and it
 * revalidates on any property change it is sent.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.ui.tools.ConnectionBendpointTracker2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.tools.ConnectionBendpointTracker;

abstract class AbstractAbsoluteBendpointHandle extends
		AbstractAbsoluteConnectionHandle implements PropertyChangeListener {

	private final int fIndex;
	private final int fLocatorIndex;
	private final String fDragTrackerType;

	public AbstractAbsoluteBendpointHandle(ConnectionEditPart owner, int index,
			int locatorIndex, String dragTrackerType, int handleSize) {
		super(owner, handleSize, 4);
		fDragTrackerType = dragTrackerType;
		// The string becomes the tracker's request type, so it must be non-empty. The subclasses
		// pass GEF's create-bendpoint and move-bendpoint types.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(fDragTrackerType));
		fIndex = index;
		fLocatorIndex = locatorIndex;
		setCursor(SharedCursors.SIZEALL);
	}

	protected final int getLocatorIndex() {
		return fLocatorIndex;
	}

	protected final DragTracker createDragTracker() {
		ConnectionBendpointTracker tracker = new ConnectionBendpointTracker2(
				getOwner(), fIndex);
		tracker.setType(fDragTrackerType);
		tracker.setDefaultCursor(getCursor());
		return tracker;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Revalidating lets the locator recompute the bounds from the current points and zoom.
		revalidate();
	}

}
