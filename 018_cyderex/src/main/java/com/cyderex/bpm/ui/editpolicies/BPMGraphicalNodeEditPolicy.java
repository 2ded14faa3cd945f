/*
 * Gives BPM nodes the BPM feedback borders by passing each edit part's figure and the zoom on to
 * BPMBorderProvider.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Connection creation and reconnection on the BPM nodes, with the BPM selection and highlight
 * borders.
 */
public class BPMGraphicalNodeEditPolicy extends DefaultGraphicalNodeEditPolicy {

	/**
	 * Final, so subclasses cannot bypass the task-aware choice; the figure decides between task
	 * border and line border.
	 */
	public final IMFBorder createHighlightBorder(GraphicalEditPart grEditPart, double zoom) {
		return BPMBorderProvider.getHighlightBorder(grEditPart.getFigure(), zoom);
	}

	public final IMFBorder createSelectionBorder(GraphicalEditPart grEditPart, double zoom) {
		return BPMBorderProvider.getSelectionBorder(grEditPart.getFigure(), zoom);
	}
}
