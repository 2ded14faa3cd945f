/*
 * Greys out a comment connection together with the element it points to. update stores whether the
 * referenced element is outside the active scenario. paint lets ScenariosHelper adjust the
 * graphics before the superclass draws. The flag is only as current as the last update call.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.ui.figures.CommentConnectionFigure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.GraphicalViewer;

/**
 * The dashed line from a BPM element to its analyst note on the diagram. Like the element, it is
 * greyed out when the element is not part of the active scenario.
 */
public abstract class BPMCommentConnectionFigure extends CommentConnectionFigure implements IScenarioFigure {

	private boolean hideInScenario;

	@Override
	public final void paint(Graphics g) {
		// This must run before super.paint so that the line is drawn with the adjusted graphics.
		ScenariosHelper.updateFigureGraphics(this, g);
		super.paint(g);
	}

	@Override
	public final void update(AbstractFakeConnection model, GraphicalViewer editPartViewer) {
		super.update(model, editPartViewer);
		hideInScenario = ScenariosHelper.isNotShownInScenario(model.getReferencedElement(), editPartViewer);
	}

	public final boolean isNotShownInScenario() {
		return hideInScenario;
	}
}
