/*
 * Base for connection figures that gives them the same comment tooltip, comment XPath and
 * alpha-state painting as the node figures; computeMustBeHidden sets the state that paint applies.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.IBendpointConnection;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.EditPartViewer;

public abstract class AbstractWebMLPolylineConnectionFigure extends
		AbstractPolylineConnectionFigure implements IBendpointConnection,
		IAlphaFigure {

	public final void updateToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				WebMLElementLabelProvider.INSTANCE);
	}

	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	/**
	 * Stays null until computeMustBeHidden runs; paint then makes no alpha changes.
	 */
	private AlphaFigureInfoState alphaFigureInfoState;
	
	@Override
	public final void paint(Graphics graphics) {
		// Saving first means the alpha changes and anything super.paint sets are undone in
		// finally, even when painting throws.
		graphics.pushState();
		try {
			
			if (alphaFigureInfoState != null) {
				alphaFigureInfoState.updateFigureGraphics(this, graphics);
			}
			
			super.paint(graphics);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	protected final void computeMustBeHidden(IMFElement model,
			EditPartViewer editPartViewer) {
		alphaFigureInfoState = AlphaFigureInfoState.create(model, editPartViewer);
	}

}
