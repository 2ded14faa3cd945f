/*
 * Measurement connection figure that reacts to scenarios: update records whether the referenced
 * element is hidden in the viewer's current scenario, and paint lets the scenario helper adjust
 * the graphics before the normal painting runs.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.commons.mf.AbstractFakeConnection;

import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.EditPartViewer;

public abstract class BPMMeasurementConnectionFigure extends MeasurementConnectionFigure implements IScenarioFigure {

	private boolean hideInScenario;

	@Override
	public final void paint(Graphics g) {
		// [CUSTOM] start - scenario
		ScenariosHelper.updateFigureGraphics(this, g);
		// [CUSTOM] end - scenario
		super.paint(g);
	}

	public final void update(AbstractFakeConnection model, EditPartViewer editPartViewer) {
		// The model is dereferenced here, so it must not be null.
		hideInScenario = ScenariosHelper.isNotShownInScenario(model.getReferencedElement(), editPartViewer);
	}

	public final boolean isNotShownInScenario() {
		return hideInScenario;
	}

}
