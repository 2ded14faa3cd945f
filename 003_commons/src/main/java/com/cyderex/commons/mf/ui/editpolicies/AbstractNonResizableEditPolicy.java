/*
 * Moves the target edit part that GEF picks for a request to the node whose border figure really
 * contains the request location, and builds a dotted ghost rectangle as drag feedback.
 * getTargetEditPart passes the superclass result to the public static getSelectableTargetEditPart,
 * which reads the location from drop or location requests, converts it into primary layer
 * coordinates and starts a recursive search. Each step tests the location against the current
 * node's border figure bounds. When the location is outside, it asks findEditPart for a sibling or
 * the parent that contains it, and a visited set ends the recursion once a part comes back.
 * Subclasses may replace the feedback shape through createDragSourceFeedbackShape.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.figures.IMFFigure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.requests.LocationRequest;

/**
 * Non resizable edit policy that redirects the target edit part to the
 * selectable figure found under the request location.
 */
public abstract class AbstractNonResizableEditPolicy extends
		NonResizableEditPolicy {

	/**
	 * Overrides GEF's target lookup so that a request resolved to a node may be moved to a
	 * neighbouring node under the pointer.
	 */
	public EditPart getTargetEditPart(Request request) {
		EditPart targetEditPart = super.getTargetEditPart(request);
		targetEditPart = getSelectableTargetEditPart(targetEditPart, request);
		return targetEditPart;
	}

	/**
	 * Public and static so other policies can apply the same redirection. It returns the input
	 * unchanged when the input is null, when the request carries no location, or when the part is
	 * not a DefaultGraphicalNodeEditPart.
	 */
	public static final EditPart getSelectableTargetEditPart(EditPart targetEditPart, Request request) {
	
		if(targetEditPart == null) {
			return targetEditPart; 
		}
		
		Point location = null;
		if ( request instanceof DropRequest ) {
			location = ((DropRequest) request).getLocation();
		} else if ( request instanceof LocationRequest ) {
			location = ((LocationRequest) request).getLocation();
		}

		if ( location != null ) {
			// The point is copied because translateToRelative below changes it in place, and the
			// request's own location must stay untouched.
			location = location.getCopy();
			IFigure primaryLayer = LayerManager.Helper.find(targetEditPart).getLayer(
					LayerConstants.PRIMARY_LAYER);
			EditPartViewer viewer = targetEditPart.getViewer();

			if ( viewer != null && primaryLayer != null && location != null &&
					targetEditPart instanceof DefaultGraphicalNodeEditPart ) {
				// Request locations are in viewer coordinates. Converting once to primary layer
				// coordinates lets every later bounds check compare in the same space.
				primaryLayer.translateToRelative(location);
				return getSelectableTargetEditPart( (DefaultGraphicalNodeEditPart) targetEditPart, location,
						viewer, primaryLayer, new HashSet<EditPart>());
			}
		}
		return targetEditPart;
	}

	/**
	 * Recursive step: returns this part when the location lies inside its border figure, when the
	 * figure has no separate border figure, or when no neighbour contains the location. Otherwise
	 * it continues from the neighbour that findEditPart returns.
	 */
	private static final DefaultGraphicalNodeEditPart getSelectableTargetEditPart(
			DefaultGraphicalNodeEditPart targetEditPart, Point location,
			EditPartViewer viewer, IFigure primaryLayer,
			Set<EditPart> visitedEditParts) {
		// Ends the search on a cycle: findEditPart may return the part itself or bounce between
		// siblings and the parent, and a part already seen is returned as is.
		if ( visitedEditParts.contains(targetEditPart) ) {
			return targetEditPart;
		}

		visitedEditParts.add( targetEditPart );
		IFigure targetFigure = targetEditPart.getFigure();
		if ( targetFigure instanceof IMFFigure ) {

			IMFFigure mfFigure = (IMFFigure) targetFigure;
			IFigure borderFigure = mfFigure.getFigureForBorder();

			// When the border figure is the figure itself, no narrowing is done and the part is
			// kept.
			if ( borderFigure != null && borderFigure != targetFigure ) {
				// The bounds are copied so the figure's own bounds are not changed. The two
				// translations carry the rectangle from the figure's coordinates through absolute
				// coordinates into primary layer coordinates, so it matches the location.
				Rectangle b = borderFigure.getBounds().getCopy();
				borderFigure.translateToAbsolute(b);
				primaryLayer.translateToRelative(b);
				boolean test = b.contains(location);
				// location outside the border figure: look for a sibling or the parent containing it
				if(!test) {
					EditPart candidatedEditPart = findEditPart(targetEditPart, location, primaryLayer); 
					
					// When nothing matches, findEditPart returns this same part, and the visited
					// check stops it on the next call.
					if ( candidatedEditPart instanceof DefaultGraphicalNodeEditPart ) {
						return getSelectableTargetEditPart((DefaultGraphicalNodeEditPart) candidatedEditPart, location,
								viewer, primaryLayer, visitedEditParts);
					}
				}
			}
		}
		return targetEditPart;
	}

	/**
	 * Returns the sibling or parent edit part whose border figure contains the
	 * given location, or the given edit part if none does.
	 * 
	 * @param gnEditPart
	 * @param location
	 * @param primaryLayer
	 * @return
	 */
	private static final EditPart findEditPart(DefaultGraphicalNodeEditPart gnEditPart,
			Point location, IFigure primaryLayer) {
		// List order sets priority: siblings are inserted at the front, so later children in the
		// parent's list are tested first, and the parent is tested last.
		final List<DefaultGraphicalNodeEditPart> editParts = new ArrayList<DefaultGraphicalNodeEditPart>();; 
		
		final EditPart parentEditPart = gnEditPart.getParent();
		// Only a node parent is searched. Under any other parent the list stays empty and the part
		// itself is returned.
		if(parentEditPart instanceof DefaultGraphicalNodeEditPart ) {
			for ( Object child : parentEditPart.getChildren() ) {
				// gnEditPart itself is left out, because its own border figure was already found
				// not to contain the location.
				if ( child instanceof DefaultGraphicalNodeEditPart && child != gnEditPart) {
					editParts.add(0, (DefaultGraphicalNodeEditPart) child );
				}
			}
			editParts.add((DefaultGraphicalNodeEditPart) parentEditPart);
		}
		
		for (DefaultGraphicalNodeEditPart grNodeEditPart : editParts) {
			
			IFigure targetFigure = grNodeEditPart.getFigure();
			if ( targetFigure instanceof IMFFigure ) {
	
				IMFFigure mfFigure = (IMFFigure) targetFigure;
				IFigure borderFigure = mfFigure.getFigureForBorder();

				if ( borderFigure != null ) {
					Rectangle b = borderFigure.getBounds().getCopy();
					borderFigure.translateToAbsolute(b);
					primaryLayer.translateToRelative(b);
					boolean test = b.contains(location);
					if(test) {
						return grNodeEditPart;
					}
				}
			}
			
		}
		return gnEditPart;
	}

	/**
	 * Creates the dragSourceFeedbackFigure on the FeedbackLayer and stores it
	 * for feedback modifications.
	 * 
	 * @return the new dragSourceFeedbackFigure
	 */
	protected final IFigure createDragSourceFeedbackFigure() {
		// The shape comes from the subclass hook; a null shape fails at checkNotNull with a
		// NullPointerException.
		Shape figure = createDragSourceFeedbackShape();
		
		Preconditions.checkNotNull(figure);
		
		FigureUtilities.makeGhostShape(figure);
		figure.setLineStyle(Graphics.LINE_DOT);
		figure.setForegroundColor(ColorConstants.white);
		figure.setBounds(getInitialFeedbackBounds());
		
		// Adding the figure to the feedback layer lets the base policy move it during the drag and
		// remove it afterwards.
		addFeedback(figure);
		return figure;
	}
	
	protected Shape createDragSourceFeedbackShape() {
		return new RectangleFigure();
	}
}
