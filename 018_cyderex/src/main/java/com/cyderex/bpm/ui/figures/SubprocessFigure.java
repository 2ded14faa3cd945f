/*
 * Draws a subprocess as a task figure with an empty center and two icon labels ahead of the name:
 * a fixed subprocess icon and a multi-instance icon. createPreNameLabels builds both labels in
 * that order. doUpdateFigure later reaches the second label by index 1 and sets its icon from
 * getMultiInstanceImage.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class SubprocessFigure extends TaskFigure {

	@Override
	protected void fillCenterFigure(Figure centerFigure) {
		// subprocess won't have any other element in center
	}

	@Override
	protected boolean hasAssociatedEvents(final IMFElement model) {
		ISubprocess sp = (ISubprocess) model;
		// A null model yields false, since casting null passes it through unchanged.
		return sp != null && !sp.getAssociatedEventList().isEmpty();
	}

	@Override
	protected Label[] createPreNameLabels() {
		Label subprocessLabel = new Label() {
			@Override
			public void paint(Graphics g) {
				g.setAntialias(SWT.ON);
				super.paint(g);
			}
		};
		subprocessLabel.setIcon(BPMImages.get(BPMImages.Key.FIGURE_SUBPROCESS));

		Label multiInstanceLabel = new Label() {
			@Override
			public void paint(Graphics g) {
				g.setAntialias(SWT.ON);
				super.paint(g);
			}
		};

		// Order matters: doUpdateFigure fetches index 1 as the multi-instance label, which has no
		// icon until then.
		return new Label[] { subprocessLabel, multiInstanceLabel } ;
	}

	/**
	 * Refresh the task figure representation
	 * 
	 * @param model
	 *            the {@link IMFElement} data model of the figure
	 */
	@Override
	protected void doUpdateFigure(IMFElement model) {
		Label iconLabel = getPreNameLabel(1);
		iconLabel.setIcon(getMultiInstanceImage(model));
	}

	public static final Image getMultiInstanceImage(IMFElement mfe) {
		// Any value other than loop, parallel or serial, including the null-element case, falls
		// through to the blank image; for example "parallel" gives the parallel marker.
		String miType = mfe != null ? mfe.valueOf("@multiInstance") : "";
		if ("loop".equals(miType)) {
			return BPMImages.get(BPMImages.Key.FIGURE_LOOP);
		} else if ("parallel".equals(miType)) {
			return BPMImages.get(BPMImages.Key.FIGURE_PARALLEL);
		} else if ("serial".equals(miType)) {
			return BPMImages.get(BPMImages.Key.FIGURE_SERIAL);
		} else {
			return MFImages.get(MFImages.Key.BLANK);
		}
	}

}
