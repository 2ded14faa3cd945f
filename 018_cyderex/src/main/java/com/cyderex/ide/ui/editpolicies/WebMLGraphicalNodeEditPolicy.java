/*
 * Makes node highlight and selection borders depend on the edit part's figure by passing it, with
 * the zoom, to the WebML border provider; both methods are final, so subclasses cannot change
 * this.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

public class WebMLGraphicalNodeEditPolicy extends DefaultGraphicalNodeEditPolicy {

  public final IMFBorder createHighlightBorder(GraphicalEditPart grEditPart, double zoom) {
    IFigure figure = grEditPart.getFigure();
    return WebMLBorderProvider.getHighlightBorder(figure, zoom);
  }

  public final IMFBorder createSelectionBorder(GraphicalEditPart grEditPart, double zoom) {
    IFigure figure = grEditPart.getFigure();
    return WebMLBorderProvider.getSelectionBorder(figure, zoom);
  }
}
