/*
 * Answers questions about an insert-space gesture that starts at a given edit part. It decides
 * whether a part qualifies and computes the start part's marquee rectangle in absolute
 * coordinates. It also picks the part the gesture really starts from, which here is the given part
 * unchanged.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

public class InsertSpaceEditPolicy extends AbstractEditPolicy {

	public static final String KEY = InsertSpaceEditPolicy.class.getSimpleName();
	
	/**
	 * Walks up the parent chain from editPart and returns true only if startEditPart is editPart
	 * itself or one of its ancestors. The horizontal flag is not used.
	 */
	public boolean isValid(EditPart startEditPart, GraphicalEditPart editPart, boolean horizontal){
		EditPart part = editPart;
		while(part != null){
			if(part == startEditPart) return true;
			part = part.getParent();
		}
		return false;
	}
	
	public Rectangle getMarqueeBounds(GraphicalEditPart startEditPart){
		Object model = startEditPart.getModel();
		if(model instanceof IMFElement){
			GraphicalEditPart part = (GraphicalEditPart)startEditPart.getViewer().getEditPartRegistry().get(model);
			if(part != null){
				IFigure figure = part.getFigure();
				Rectangle bounds = figure.getBounds();
				bounds = new PrecisionRectangle( bounds.getResized(-1, -1) );
				figure.translateToAbsolute(bounds);
		    	return bounds;
			}
		}
		return null;
	}
	
	public GraphicalEditPart recomputeStartEditPart(GraphicalEditPart startEditPart){
		return startEditPart;
	}
	
}
