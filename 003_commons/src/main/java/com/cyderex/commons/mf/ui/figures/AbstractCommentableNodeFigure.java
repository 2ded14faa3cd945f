/*
 * Base for node figures that can carry a comment. The background colour goes straight to the node
 * figure, and every tooltip check asks for a recompute. Each update refreshes the tooltip before
 * the figure. The comment header gets the helper's default labels, while the content and extra
 * title areas stay empty unless a subclass fills them.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractCommentableNodeFigure extends NodeFigure implements ICommentableFigure {

	public AbstractCommentableNodeFigure(Color bgColor){
		super(bgColor);
	}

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
