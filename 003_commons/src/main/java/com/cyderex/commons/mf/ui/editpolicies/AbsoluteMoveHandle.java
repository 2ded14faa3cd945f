package com.cyderex.commons.mf.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.MoveHandle;
import org.eclipse.gef.handles.MoveHandleLocator;
import org.eclipse.swt.graphics.Color;

public class AbsoluteMoveHandle extends MoveHandle {

	private static final class _HandleLocator extends MoveHandleLocator {
		/**
		 * Constructs a new locator for the given <i>reference</i> figure.
		 *
		 * @param ref
		 *            reference figure
		 */
		public _HandleLocator(IFigure ref) {
			super(ref);
		}

		/**
		 * Uses the custom handle bounds of the reference figure if available,
		 * otherwise its bounds expanded by twice the handle width.
		 */
		public void relocate(IFigure handle) {
			Rectangle bounds;
			IFigure ref = getReference();
			if (ref instanceof ISelfBordableFigure.ISelfBordableFigureWithCustomBounds) {
				bounds = ((ISelfBordableFigure.ISelfBordableFigureWithCustomBounds) ref)
						.getHandleBounds();
				// A figure with custom handle bounds must not return null; the check fails here
				// instead of inside setBounds.
				Preconditions.checkNotNull(bounds);
			} else {
				// Without custom bounds, the handle reaches WIDTH * 2 = 6 pixels beyond each side
				// of the reference figure.
				bounds = ref.getBounds().getExpanded(WIDTH * 2, WIDTH * 2);
			}
			handle.setBounds(bounds);
		}
	};

	public static final int			WIDTH						= 3;

	private Color fColor;

	public static final Color			SELECTION_COLOR				= ColorConstants.black;

	/**
	 * Constructs an AbsoluteMoveHandle with the given owner.
	 * 
	 * @param owner
	 *            the owner
	 */
	public AbsoluteMoveHandle(GraphicalEditPart owner) {
		this(owner, SELECTION_COLOR);
	}

	/**
	 * Lets subclasses pick the border color. The locator is bound to the owner's figure once,
	 * here.
	 */
	protected AbsoluteMoveHandle(GraphicalEditPart owner, Color color) {
		super(owner, new _HandleLocator(owner.getFigure()));
		fColor = color;
	}

	protected Color getColor() {
		return fColor;
	}

	/**
	 * @see org.eclipse.gef.handles.MoveHandle#initialize()
	 */
	protected final void initialize() {
		// Not opaque, so the handle paints no background over the owner figure.
		setOpaque(false);
	}

	private double getZoom() {
		// Assumes the owner's viewer is an MFScrollingGraphicalViewer. Any other viewer fails the
		// cast inside paint, where the error is caught and logged.
		return ((MFScrollingGraphicalViewer) getOwner().getViewer())
				.getZoomManager().getZoom();
	}

	/**
	 * Paints the owner figure's border with the handle color, using a line
	 * width that stays constant regardless of the zoom level.
	 * 
	 * @param graphics
	 *            The graphics object used to paint the figure.
	 */
	public final void paint(Graphics graphics) {
		Color old = graphics.getForegroundColor();
		float lineWidth = graphics.getLineWidth();
		try {
			// Divides by the zoom so the line keeps the same width on screen. For example, at 150%
			// zoom the line width is 3 / 1.5 = 2.
			float width = (float) (WIDTH / getZoom());
			Color color = Preconditions.checkNotNull(getColor());
			graphics.setForegroundColor(color);
			graphics.setLineWidth(Math.round(width));
			((ISelfBordableFigure) getOwnerFigure())
					.paintFigureBorder(graphics);
		} catch (Exception e) {
			// Failures are logged and not rethrown. This includes an owner figure that is not an
			// ISelfBordableFigure.
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		} finally {
			// Restores the color and line width even after a failure, so later painting with the
			// same Graphics is unaffected.
			graphics.setForegroundColor(old);
			graphics.setLineWidth(Math.round(lineWidth));
		}
	}
}
