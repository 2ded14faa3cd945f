/*
 * Each createTool returns a new tool that turns a left-button drag into a zoom. While dragging, it
 * keeps one unfilled rectangle figure on the viewer's feedback layer in step with the marquee. On
 * release it removes the figure, zooms and scrolls through the zoom manager stored on the palette
 * viewer, and reloads the default tool. deactivate also removes the figure, so switching tools
 * mid-drag leaves nothing behind.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.Tool;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;

/**
 * Palette entry of the zoom-to-rectangle tool: the rectangle dragged out with the mouse is
 * zoomed to fill the view, then the default tool comes back.
 */
public final class ZoomToRectangleToolEntry extends ToolEntry {

	public ZoomToRectangleToolEntry() {
		super("Zoom to Rectangle", "Zoom to Rectangle", MFImages.ZOOM_TO_RECTANGLE.getDescriptor(),
				MFImages.TOOL_LARGE_ZOOM_TO_RECTANGLE.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(ZoomToRectangleToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new ZoomToRectangleTool();
	}

	private static final class ZoomToRectangleTool extends AbstractTool {

		private IFigure feedback;

		ZoomToRectangleTool() {
			setDefaultCursor(SharedCursors.CROSS);
		}

		@Override
		protected boolean handleButtonDown(int button) {
			// Only the left button starts a drag, and only in a graphical viewer, whose contents
			// provide the feedback layer.
			if (button != 1 || !(getCurrentViewer() instanceof GraphicalViewer)) {
				return false;
			}
			stateTransition(STATE_INITIAL, STATE_DRAG_IN_PROGRESS);
			return true;
		}

		@Override
		protected boolean handleDragInProgress() {
			if (isInState(STATE_DRAG_IN_PROGRESS)) {
				IFigure layer = LayerManager.Helper.find(getCurrentViewer().getContents()).getLayer(LayerConstants.FEEDBACK_LAYER);
				// Made on the first drag event and reused for the rest of the drag.
				if (feedback == null) {
					feedback = new RectangleFigure();
					feedback.setForegroundColor(ColorConstants.black);
					((RectangleFigure) feedback).setFill(false);
					layer.add(feedback);
				}
				Rectangle r = getMarquee();
				// The marquee is in control coordinates, while the feedback layer may be scrolled
				// and zoomed, so the rectangle is converted first.
				feedback.translateToRelative(r);
				feedback.setBounds(r);
			}
			return true;
		}

		/** The dragged rectangle in the coordinates of the viewer's control. */
		private Rectangle getMarquee() {
			return new Rectangle(getStartLocation(), getLocation());
		}

		@Override
		protected boolean handleButtonUp(int button) {
			if (isInState(STATE_DRAG_IN_PROGRESS)) {
				eraseFeedback();
				zoomTo(getMarquee());
				// A click with no movement also ends here; zoomTo then leaves the zoom alone, and
				// the default tool still comes back.
				setState(STATE_TERMINAL);
				getDomain().loadDefaultTool();
			}
			return true;
		}

		/**
		 * Zooms so the rectangle, in the control's coordinates, fills the view, within the zoom
		 * manager's limits, and scrolls its top left corner to the top left of the view.
		 */
		private void zoomTo(Rectangle r) {
			ZoomManager zoomManager = (ZoomManager) getDomain().getPaletteViewer().getProperty("com.cyderex.commons.mf.ui.ZOOM_MANAGER");
			// Rectangles under 2 pixels in either direction count as clicks and leave the zoom as
			// it is.
			if (zoomManager == null || r.width < 2 || r.height < 2) {
				return;
			}
			Viewport viewport = zoomManager.getViewport();
			Rectangle view = viewport.getClientArea();
			double oldZoom = zoomManager.getZoom();
			// The smaller ratio makes the whole rectangle fit. Example: view 800×600 and rectangle
			// 200×100 at zoom 1.0 give min(4, 6) = 4, then clamped between the manager's minimum
			// and maximum zoom.
			double factor = Math.min((double) view.width / r.width, (double) view.height / r.height);
			double zoom = Math.max(zoomManager.getMinZoom(), Math.min(zoomManager.getMaxZoom(), oldZoom * factor));
			// Top left corner of the rectangle in unzoomed diagram coordinates.
			Point viewLocation = viewport.getViewLocation();
			// Computed before setZoom, which moves the view location. Example: view at (100,0) and
			// r.x = 50 give x = 150; at zoom 4 the canvas scrolls to 600.
			double x = (viewLocation.x + r.x) / oldZoom;
			double y = (viewLocation.y + r.y) / oldZoom;
			zoomManager.setZoom(zoom);
			if (getCurrentViewer() != null && getCurrentViewer().getControl() instanceof FigureCanvas) {
				((FigureCanvas) getCurrentViewer().getControl()).scrollTo((int) (x * zoom), (int) (y * zoom));
			}
		}

		private void eraseFeedback() {
			if (feedback != null) {
				// Removed from whichever figure holds it, then dropped so the next drag makes a
				// new one.
				feedback.getParent().remove(feedback);
				feedback = null;
			}
		}

		@Override
		public void deactivate() {
			// Clears the rectangle when the tool is swapped out mid-drag.
			eraseFeedback();
			super.deactivate();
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
