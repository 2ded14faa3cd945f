/*
 * Base for wrapping figures that can carry a comment, with the same contract as the commentable
 * node base. The tooltip is recomputed on every check and refreshed before the figure on each
 * final update. The header comes from the helper's defaults, and the content and extra title hooks
 * are left empty for subclasses.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ILabelProvider;

public abstract class AbstractCommentableWrappingFigure extends AbstractWrappingFigure implements ICommentableFigure {

	@Override
	public boolean requireRecomputeToolTip(IMFElement model) {
		return true;
	}

	@Override
	public final void update(IMFElement model, GraphicalViewer editPartViewer) {
		updateToolTip(model);
		updateFigure(model, editPartViewer);
	}

	@Override
	public void fillCustomCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider) {
		CommentableFigureHelper.fillDefaultCommentHeader(titleFigures, model, labelProvider);
	}
	
	@Override
	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
	}
	
	@Override
	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
	}
}
