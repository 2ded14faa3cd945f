/*
 * Prints diagrams with the inherited printing, with figure pre- and post-processing, the bounds
 * offset and the setup-dialog help id all turned off.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.MFPrintDiagramAction;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.IWorkbenchPart;

public class WRPrintAction extends MFPrintDiagramAction {

	public WRPrintAction(IWorkbenchPart part) {
		super(part);
	}
	
	@Override
	protected void postProcessFigure(IFigure figure) {
	}

	@Override
	protected void preProcessFigure(IFigure figure) {
		// disable
	}

	@Override
	protected Point getFigureBoundsOffset() {
		// disable
		return null;
	}

	@Override
	protected String getPrintSetupDialogHelpId() {
		// disable
		return null;
	}
}
