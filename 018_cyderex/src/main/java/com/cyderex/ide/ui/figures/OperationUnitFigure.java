/*
 * Draws an operation unit as a rounded rectangle whose corner arc is twice the inherited margin.
 * It also declares which unit markers apply: landmark and protected always, Ajax never, and
 * default only when the unit sits under an area.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IOperationGroup;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public final class OperationUnitFigure extends AbstractUnitFigure {

	private final int getArc() {
		// Example: a margin of 6 gives an arc of 12 for both corner width and height.
		return getMargin() * 2;
	}

	@Override
	protected void fillFigure(Graphics graphics) {
		Rectangle r = getBounds().getCopy();
		// paintFigure has moved Graphics to the figure's origin, so the fill is drawn at 0,0.
		r.y = 0;
		r.x = 0;
		graphics.fillRoundRectangle(r, getArc(), getArc());
	}

	@Override
	protected void borderFigure(Graphics graphics) {
		Rectangle r = getBounds().getCopy();
		r.y = 0;
		r.x = 0;
		// Shrinking by one keeps the outline's right and bottom edges inside the bounds, since
		// draw2d draws an outline one pixel wider and taller than its rectangle.
		r.width--;
		r.height--;
		graphics.drawRoundRectangle(r, getArc(), getArc());
	}

	@Override
	protected final boolean supportsLandmark() {
		return true;
	}

	@Override
	protected final boolean supportsProtected() {
		return true;
	}

	@Override
	protected final boolean supportsAjax() {
		return false;
	}

	@Override
	protected final boolean supportsDefault(IMFElement model) {
		// Walks up two levels, then one more if that ancestor is an IOperationGroup. Default is
		// supported only when the ancestor reached is an IArea. A null at any step gives false.
		IMFElement parent = model.getParentElement();
		if (parent != null) {
			parent = parent.getParentElement();
			if (parent instanceof IOperationGroup) {
				parent = parent.getParentElement();
			}
			if (parent != null && parent instanceof IArea) {
				return true;
			}
		}
		return false;
	}
}
