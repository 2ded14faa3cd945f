/*
 * The entry fixes its label, icons and id and forbids user changes, and each createTool call
 * returns a new PanningTool. The tool records the viewport's scroll position on a left button
 * down. While the button is held it scrolls against the drag delta, and on release it clears the
 * saved position. It stays loaded afterwards, so the user can pan repeatedly.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.swt.widgets.Control;

/**
 * Palette entry of the hand tool: dragging moves the diagram under the mouse; it selects
 * nothing.
 */
public final class MFPanningToolEntry extends ToolEntry {

	public MFPanningToolEntry() {
		super("Pan", "Pan", MFImages.PAN.getDescriptor(), MFImages.TOOL_LARGE_PAN.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(MFPanningToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new PanningTool();
	}

	private static final class PanningTool extends AbstractTool {

		/** Scroll position of the canvas when the drag started. */
		private Point viewLocation;

		PanningTool() {
			setDefaultCursor(SharedCursors.HAND);
			// Keeps the hand tool active after each drag, so several pans need only one choice in
			// the palette.
			setUnloadWhenFinished(false);
		}

		@Override
		protected boolean handleButtonDown(int button) {
			Control control = getCurrentViewer() != null ? getCurrentViewer().getControl() : null;
			// Other buttons, and viewers whose control is not a FigureCanvas, are left to the
			// default handling.
			if (button != 1 || !(control instanceof FigureCanvas)) {
				return false;
			}
			viewLocation = ((FigureCanvas) control).getViewport().getViewLocation();
			stateTransition(STATE_INITIAL, STATE_DRAG_IN_PROGRESS);
			return true;
		}

		@Override
		protected boolean handleDragInProgress() {
			// Scrolls opposite to the mouse: start (100,50) and a drag 30 right and 10 down scroll
			// to (70,40), so the diagram follows the pointer.
			if (viewLocation != null && isInState(STATE_DRAG_IN_PROGRESS)) {
				Dimension delta = getDragMoveDelta();
				((FigureCanvas) getCurrentViewer().getControl()).scrollTo(viewLocation.x - delta.width,
						viewLocation.y - delta.height);
			}
			return true;
		}

		@Override
		protected boolean handleButtonUp(int button) {
			viewLocation = null;
			// Back to the initial state so the next button down can start a new drag.
			setState(STATE_INITIAL);
			return true;
		}

		@Override
		protected String getCommandName() {
			return getClass().getSimpleName();
		}

		@Override
		protected String getDebugName() {
			return getClass().getSimpleName();
		}
	}
}
