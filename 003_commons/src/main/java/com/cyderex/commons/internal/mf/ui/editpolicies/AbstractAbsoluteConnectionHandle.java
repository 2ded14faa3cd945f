/*
 * Base for connection handles laid out in handle-layer coordinates. A custom locator asks the
 * subclass for a reference point, sizes the handle for the viewer's zoom and centres it on that
 * point. Paint then draws a smaller filled square inside those bounds. Relocate records the
 * square's size in a field that paint reads, so relocation must happen before painting.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.swt.graphics.Color;

abstract class AbstractAbsoluteConnectionHandle extends ConnectionHandle {

	/**
	 * Extra units added to the bounds beyond the visible square, so the handle covers a slightly
	 * larger area than is drawn.
	 */
	private static final int TOLERANCE = 3;

	private final int fHandleSize;
	private final int fHandleSizeWidthTolerance;
	/**
	 * Size of the visible square computed by the last relocate. It stays null until the first
	 * relocate.
	 */
	private Double fNewHandleSize;
	private final int fAlign;

	public AbstractAbsoluteConnectionHandle(ConnectionEditPart owner,
			int handleSize, int align) {
		fAlign = align;
		fHandleSize = handleSize;
		Preconditions.checkArgument(handleSize > 0);
		fHandleSizeWidthTolerance = handleSize + TOLERANCE;
		setOwner(owner);
		setLocator(new ConnectionLocator(getConnection()) {
			protected Point getReferencePoint() {
				return AbstractAbsoluteConnectionHandle.this
						.getReferencePoint();
			}

			@Override
			public void relocate(IFigure handle) {
				// Below zoom 1 both sizes are divided by the zoom and rounded, with a minimum of
				// 1. For size 4 at zoom 0.5, the bounds become 14 and the square 8. At zoom 1 or
				// above they stay 7 and 4.
				double zoom = getZoom();
				double fullHandleSize = ((AbstractAbsoluteConnectionHandle) handle).fHandleSizeWidthTolerance;
				double handleSize = ((AbstractAbsoluteConnectionHandle) handle).fHandleSize;
				if (zoom < 1) {
					fullHandleSize = Math.max(Math.round(fullHandleSize / zoom),
							1);
					handleSize = Math.max(Math.round(handleSize / zoom), 1);
				}
				setNewHandleSize(handleSize);
				// The bounds are centred on the reference point, so at size 14 they start 7 units
				// up and to the left of it.
				double halfSize = fullHandleSize / 2;
				final Point refPoint = getReferencePoint();
				final PrecisionRectangle bounds = new PrecisionRectangle();
				bounds.setX(refPoint.x - halfSize);
				bounds.setY(refPoint.y - halfSize);
				bounds.setWidth(fullHandleSize);
				bounds.setHeight(fullHandleSize);
				handle.setBounds(bounds);
			}
		});
	}

	/**
	 * @return align for this handle.
	 */
	protected final int getAlign() {
		return fAlign;
	}

	private void setNewHandleSize(double newHandleSize) {
		if (fNewHandleSize != null && fNewHandleSize == newHandleSize) {
			return;
		}
		fNewHandleSize = newHandleSize;
		Preconditions.checkArgument(newHandleSize > 0);
	}

	protected abstract Point getReferencePoint();

	@Override
	protected final ConnectionEditPart getOwner() {
		return (ConnectionEditPart) super.getOwner();
	}

	protected Color getFillColor() {
		return ColorConstants.black;
	}

	protected Color getBorderColor() {
		return ColorConstants.white;
	}

	@Override
	public final void setPreferredSize(Dimension size) {
		// The argument is ignored, and the preferred size is always a square of the handle size
		// plus the tolerance.
		super.setPreferredSize(new Dimension(fHandleSizeWidthTolerance,
				fHandleSizeWidthTolerance));
	}

	private double getZoom() {
		return ((MFScrollingGraphicalViewer) getOwner().getViewer())
				.getZoomManager().getZoom();
	}

	public final void paint(Graphics graphics) {
		Color oldBackgroundColor = graphics.getBackgroundColor();
		Color oldForegroundColor = graphics.getForegroundColor();
		float oldWidth = graphics.getLineWidth();
		try {
			PrecisionRectangle bounds = new PrecisionRectangle(getBounds());
			if ("".equals("x")) {
				graphics.setBackgroundColor(ColorConstants.red);
				graphics.fillRectangle(bounds.expand(100, 100));
			}
			// Centres the square with a half-unit offset. Bounds width 7 and square size 4 give
			// 0.5 + 1.5 = 2, so a 4 by 4 fill starts 2 units in from each edge.
			double halfDelta = 0.5 + (bounds.preciseWidth - fNewHandleSize)
					/ 2;
			bounds.setWidth(fNewHandleSize);
			bounds.setHeight(fNewHandleSize);
			bounds.setX(bounds.preciseX + halfDelta);
			bounds.setY(bounds.preciseY + halfDelta);
			graphics.setBackgroundColor(getFillColor());
			graphics.fillRectangle(bounds);
			graphics.setForegroundColor(getBorderColor());
			graphics.drawRectangle(bounds.getResized(-1, -1));
		} catch (Exception e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		} finally {
			// Restored even after a logged failure, so later figures paint with the caller's
			// colours and line width.
			graphics.setForegroundColor(oldForegroundColor);
			graphics.setBackgroundColor(oldBackgroundColor);
			graphics.setLineWidth(Math.round(oldWidth));
		}
	}

}
