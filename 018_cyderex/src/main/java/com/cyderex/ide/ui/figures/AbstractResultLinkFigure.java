/*
 * Base for solid link figures that take their unselected color and target arrow colors from two
 * subclass hooks. updateFigure only delegates to GenericLinkFigure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureHelper;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractResultLinkFigure extends GenericLinkFigure {

	protected abstract Color getPreferredUnselectedColor();

	protected abstract Color getTargetArrowBackground();

	public AbstractResultLinkFigure() {
		super();
		// Both hooks run inside this constructor, before any subclass fields are initialized.
		this.setUnselectedColor(getPreferredUnselectedColor());
		FigureHelper.setTargetArrow(this, this.getUnselectedColor(), getTargetArrowBackground());
		this.setLineStyle(SWT.LINE_SOLID);
		this.setForegroundColor(this.getUnselectedColor());
	}

	@Override
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		super.updateFigure(model, editPartViewer);
	}

	public void dispose() {
	}
}
