/*
 * Palette edit part factory for a vertical layout: it reports itself as not horizontal and
 * supplies the vertical root edit part and separator figure to its base factory.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.internal.mf.ui.palette.editparts.AbstractPaletteRootEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.VerticalPaletteRootEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.VerticalSeparatorFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;

public class VerticalPaletteEditPartFactory extends
		AbstractCustomPaletteEditPartFactory {

	public VerticalPaletteEditPartFactory() {
		/* NOP */
	}
	
	@Override
	public boolean isHorizontal() {
		return false;
	}

	@Override
	protected AbstractPaletteRootEditPart doCreatePaletteRootEditPart(
			EditPart parent, Object model) {
		// The palette model must be a SimplePaletteRoot, or this cast throws ClassCastException.
		return new VerticalPaletteRootEditPart((SimplePaletteRoot) model);
	}

	@Override
	protected IFigure createSeparatorFigure() {
		return new VerticalSeparatorFigure();
	}
}
