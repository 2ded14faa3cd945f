/*
 * Plugs the image-export helper into the generic diagram print action. The offset and both
 * processing hooks are delegated to one helper instance, so printing and image export share the
 * same figure handling.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.commons.mf.ui.actions.MFPrintDiagramAction;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Prints the process diagram the way it is exported as an image: pools and lanes on a white
 * background and the diagram shifted by the image offset (see
 * {@link ExportBPMDiagramImageAction.ExportBPMDiagramImageHelper}).
 */
public class BPMPrintAction extends MFPrintDiagramAction {

	/**
	 * Kept as a field so the offset and both processing hooks always reach the same helper
	 * instance.
	 */
	private final ExportBPMDiagramImageAction.ExportBPMDiagramImageHelper helper = new ExportBPMDiagramImageAction.ExportBPMDiagramImageHelper();

	public BPMPrintAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected String getPrintSetupDialogHelpId() {
		return "com.cyderex.bpm.ui.PrintDiagramDialog";
	}

	@Override
	protected Point getFigureBoundsOffset() {
		return helper.getFigureBoundsOffset();
	}

	@Override
	protected void preProcessFigure(IFigure figure) {
		helper.preProcessFigure(figure);
	}

	@Override
	protected void postProcessFigure(IFigure figure) {
		helper.postProcessFigure(figure);
	}
}
