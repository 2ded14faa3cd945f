/*
 * The horizontal variant of the custom palette factory: it reports itself as horizontal and fills
 * the two hooks with a horizontal root edit part and separator figure.
 */
package com.cyderex.commons.mf.ui.palette;

import com.cyderex.commons.internal.mf.ui.palette.editparts.AbstractPaletteRootEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.HorizontalPaletteRootEditPart;
import com.cyderex.commons.internal.mf.ui.palette.editparts.HorizontalSeparatorFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;

public class HorizontalPaletteEditPartFactory extends AbstractCustomPaletteEditPartFactory {

	
	@Override
	public boolean isHorizontal() {
		return true;
	}

	@Override
	protected AbstractPaletteRootEditPart doCreatePaletteRootEditPart(EditPart parentEditPart,
			Object model) {
		// The model must be a SimplePaletteRoot, which is what the parent's createPaletteRoot
		// creates.
		return new HorizontalPaletteRootEditPart((SimplePaletteRoot) model);
	}

	@Override
	protected IFigure createSeparatorFigure() {
		return new HorizontalSeparatorFigure();
	}

}
