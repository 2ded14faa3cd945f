/*
 * Shows a start message event with a fixed message icon and acts as its own Manhattan rays
 * provider. It proposes no preferred source rays, returning null. Preferred target rays for its
 * incoming connections come from the same helper the intermediate catching message figure uses.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.swt.graphics.Image;

public class StartMessageFigure extends AbstractGenericStartEventFigure implements ManhattanRaysProvider {

	@Override
	protected Image computeIcon(IMFElement model) {
		return BPMImages.get(BPMImages.Key.FIGURE_START_MESSAGE);
	}

	@Override
	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return this;
	}

	public Map<Connection, Ray> computePreferredSourceRays(List<Connection> connections,
			final Map<Connection, Double> valuesMap) {
		return null;
	}

	public Map<Connection, Ray> computePreferredTargetRays(List<Connection> connections,
			final Map<Connection, Ray> valuesMap) {
		return IntermediateCatchingMessageFigure.doComputePreferredTargetRays(connections);
	}

}
