/*
 * A Manhattan-routed BPM connection figure that lets the scenario helper adjust the graphics
 * before the usual line painting. When the BPM tool-tip flag is on, it shows the connection's
 * comment as its tool-tip.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.figures.AbstractManhattanPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;

import org.eclipse.draw2d.Graphics;

/**
 * BPM Connection. 
 *
 */
public abstract class AbstractBPMPolylineConnectionFigure extends
		AbstractManhattanPolylineConnectionFigure implements
		IBPMPolylineConnectionFigure {

	/**
	 * Creates an instance
	 * 
	 */
	public AbstractBPMPolylineConnectionFigure() {
	}

	public final void updateToolTip(IMFElement model) {
		if (!BPMFigureHelper.ENABLE_TOOL_TIP) {
			return;
		}
		CommentableFigureHelper.setCommentAsToolTip(this, model,
				BPMElementLabelProvider.INSTANCE);
	}

	public final String getCommentXPath(IMFRootElement root) {
		return BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

	/**
	 * Paints the connection.
	 */
	@Override
	public final void paint(Graphics g) {
		// The scenario helper changes the graphics before the superclass paints, so the line is
		// drawn with those settings.
		ScenariosHelper.updateFigureGraphics(this, g);
		super.paint(g);
	}

}
