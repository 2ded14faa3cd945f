/*
 * Binds a palette root to HorizontalPaletteRootFigure. The true passed to the base constructor is
 * the same flag that the vertical edit part passes as false.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import com.cyderex.commons.mf.ui.palette.SimplePaletteRoot;

import org.eclipse.draw2d.IFigure;

/**
 * Root edit part of a horizontal palette: its entries in a horizontal strip that scrolls with arrow buttons.
 */
public class HorizontalPaletteRootEditPart extends AbstractPaletteRootEditPart {

	public HorizontalPaletteRootEditPart(SimplePaletteRoot paletteRoot) {
		super(paletteRoot, true);
	}

	@Override
	protected IFigure createFigure() {
		return new HorizontalPaletteRootFigure();
	}
}
