/*
 * Binds a palette root to VerticalPaletteRootFigure. The false passed to the base constructor is
 * the same flag that the horizontal edit part passes as true.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.palette.SimplePaletteRoot;

import org.eclipse.draw2d.IFigure;

/**
 * Root edit part of a vertical palette: its entries in a vertical strip that scrolls with arrow buttons.
 */
public class VerticalPaletteRootEditPart extends AbstractPaletteRootEditPart {

	public VerticalPaletteRootEditPart(SimplePaletteRoot paletteRoot) {
		super(paletteRoot, false);
	}

	@Override
	protected IFigure createFigure() {
		return new VerticalPaletteRootFigure();
	}
}
