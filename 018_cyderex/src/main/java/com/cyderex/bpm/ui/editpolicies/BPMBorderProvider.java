/*
 * Hands out selection and highlight borders for BPM figures from two static providers, each built
 * from the colour and width of the matching default edit policy border. A task figure gets a
 * border that depends on the zoom, while every other figure shares one solid line border per
 * provider.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.ui.figures.AbstractTaskFigure;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * The selection and highlight borders of the BPM figures: task-like figures get a
 * {@link TaskBorder}, every other figure the shared styled line border.
 */
public final class BPMBorderProvider {

	private static final _Provider HIGHLIGHT_PROVIDER = new _Provider(
			DefaultGraphicalNodeEditPolicy.HIGHLIGHT_BORDER.getColor(),
			DefaultGraphicalNodeEditPolicy.HIGHLIGHT_BORDER.getWidth());

	private static final _Provider SELECTION_PROVIDER = new _Provider(
			DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getColor(),
			DefaultGraphicalNodeEditPolicy.SELECTION_BORDER.getWidth());

	private BPMBorderProvider() {
	}

	private static final class _Provider {
		private final Color color;
		private final int width;
		private final IMFBorder defaultBorder;
		/**
		 * One task border per distinct zoom value, built on first request and reused afterwards;
		 * entries are never removed.
		 */
		private final Map<Double, IMFBorder> taskBorders = new HashMap<Double, IMFBorder>();

		_Provider(Color color, int width) {
			this.color = color;
			this.width = width;
			// Built once per provider and returned for every non-task figure, whatever the zoom.
			this.defaultBorder = BorderProvider.getStyledLineBorder(color, width, SWT.LINE_SOLID);
		}

		IMFBorder getBorder(IFigure figure, double zoom) {
			if (figure instanceof AbstractTaskFigure) {
				// For example, two requests at zoom 1.5 return the same TaskBorder, while a
				// request at 2.0 adds a second entry.
				return taskBorders.computeIfAbsent(zoom, z -> new TaskBorder(width, color, z));
			}
			return defaultBorder;
		}
	}

	public static IMFBorder getHighlightBorder(IFigure figure, double zoom) {
		return HIGHLIGHT_PROVIDER.getBorder(figure, zoom);
	}

	public static IMFBorder getSelectionBorder(IFigure figure, double zoom) {
		return SELECTION_PROVIDER.getBorder(figure, zoom);
	}
}
