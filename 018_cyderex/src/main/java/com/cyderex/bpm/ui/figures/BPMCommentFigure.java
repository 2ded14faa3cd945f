/*
 * Draws a BPM comment as a text annotation, shows the comment of the model's parent element as its
 * tooltip when tooltips are enabled, and takes part in fake annotation connections only as the
 * target end, anchoring on its own box.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;

/**
 * Figure of a BPM comment.
 */
public final class BPMCommentFigure extends TextAnnotationFigure implements IFakeConnectionOwnerFiguresProvider, IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure {

	@Override
	public void updateToolTip(IMFElement model) {
		if(!BPMFigureHelper.ENABLE_TOOL_TIP) {
			return;
		}
		// The tooltip is built from the parent of the given model, not the model itself; a null
		// model passes a null element to the helper.
		IMFElement element = model != null ? model.getParentElement() : null;
		CommentableFigureHelper.setCommentAsToolTip(this, element, BPMElementLabelProvider.INSTANCE);
	}

	// ------------- fake annotation connection

	public IFakeConnectionOwnerFiguresProvider.IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
		// Returning null means this figure never serves as the source anchor of a fake connection.
		return null;
	}

	public IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure() {
		// ok if anchor is the comment
		return this;
	}

	public final Point buildAnchorLocation(Connection conn, Point ref) {
		// A new chopbox anchor is made on each call; it returns the point where the line from ref
		// toward this figure's centre crosses its bounds.
		return new ChopboxAnchor(this).getLocation(ref);
	}
}
