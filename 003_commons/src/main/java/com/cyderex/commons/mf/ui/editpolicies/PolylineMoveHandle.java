/*
 * Draws a selected polyline connection as a move handle. The constructor copies the connection's
 * selection line width, colors and style. validate reloads the border polyline for the current
 * zoom and scales the source and target arrow polygons by that zoom. paint draws them clipped to
 * the parent part's bounds and switches the connection figure to its selected color. erase
 * switches the figure back to its unselected color.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.handles.MoveHandle;
import org.eclipse.swt.graphics.Color;

/**
 * Move handle that draws the selected polyline connection and its arrows.
 */
public final class PolylineMoveHandle extends MoveHandle {
  /**
   * May be null; then black, solid, zero-width defaults are used and validate returns before
   * reading any points.
   */
  private final AbstractPolylineConnectionFigure fConnection;
  /**
   * Replaced from the border figure on each validate.
   */
  private PointList fPList = new PointList();
  /**
   * Cleared and refilled only when the matching arrow exists, so an absent arrow keeps whatever
   * points were stored earlier.
   */
  private PointList fPListSource = new PointList();
  private PointList fPListTarget = new PointList();
  private int lineWidth;
  private Color bgColor;
  private Color fgColor;
  private int lineStyle;

  public PolylineMoveHandle(GraphicalEditPart owner, AbstractPolylineConnectionFigure connection) {
    super(owner, new MFMoveHandle.MFMoveHandleLocator(owner.getFigure()));
    this.fConnection = connection;
    if (fConnection != null) {
      lineWidth = fConnection.getSelectionLineWidth();
      fgColor = fConnection.getSelectedColor();
      // The arrow polygons fill in the selected background (the selected color unless the figure sets one).
      bgColor = fConnection.getSelectedBackgroundColor();
      lineStyle = fConnection.getLineStyle();
    }
    else {
      this.lineWidth = 0;
      this.fgColor = this.bgColor = ColorConstants.black;
      this.lineStyle = Graphics.LINE_SOLID;
    }
  }

  /**
   * @return the owner
   */
  @Override
  public GraphicalEditPart getOwner() {
    return super.getOwner();
  }

  @Override
  protected void initialize() {
    // Not opaque, so only the drawn polyline and arrows cover the diagram.
    setOpaque(false);
  }

  private static final void clipGraphics(Graphics graphics, GraphicalEditPart owner, IFigure handleFigure) {
    // Without a graphical parent part there is no bounds to clip against.
    if (owner == null || !(owner.getParent() instanceof GraphicalEditPart)) {
      return;
    }
    IFigure figure = owner.getFigure();
    IFigure parentFigure = ((GraphicalEditPart) owner.getParent()).getFigure();
    Rectangle parentRect = parentFigure.getBounds().getCopy();
    parentFigure.translateToAbsolute(parentRect);
    Rectangle rect = figure.getBounds().getCopy();
    figure.translateToAbsolute(rect);

    // When the owner figure lies wholly inside its parent, the clip is left as it is.
    if (parentRect.contains(rect)) {
      return;
    }
    // The clip is moved into absolute coordinates to intersect with the absolute parent bounds,
    // then moved back before being applied.
    Rectangle clip = graphics.getClip(Rectangle.SINGLETON);
    handleFigure.translateToAbsolute(clip);
    clip.intersect(parentRect);
    handleFigure.translateToRelative(clip);
    graphics.setClip(clip);
  }

  @Override
  public void paint(Graphics graphics) {
    // The finally block puts back the pushed state, so the clip, colors, width and style set here
    // do not affect later painting.
    graphics.pushState();
    try {
      if (fConnection != null) {
        fConnection.setForegroundColor(fConnection.getSelectedColor());
      }
      clipGraphics(graphics, getOwner(), this);
      graphics.setLineWidth(lineWidth);
      graphics.setBackgroundColor(bgColor);
      graphics.setForegroundColor(fgColor);
      graphics.setLineStyle(lineStyle);
      graphics.drawPolyline(fPList);
      // Arrow polygons are filled with the background color, not the line color.
      graphics.fillPolygon(fPListSource);
      graphics.fillPolygon(fPListTarget);
      super.paint(graphics);
    }
    finally {
      graphics.restoreState();
      graphics.popState();
    }
  }

  /**
   * Returns scaled copies and leaves the input unchanged; at zoom 1.5, (10,20) becomes (15,30).
   */
  private final PointList performZoomScale(double zoom, PointList pList) {
    PointList scaledPointList = new PointList();
    for (int i = 0; i < pList.size(); i++) {
      PrecisionPoint point = new PrecisionPoint(pList.getPoint(i));
      point.performScale(zoom);
      scaledPointList.addPoint(point);
    }
    return scaledPointList;
  }

  @Override
  public final void validate() {
    // Assumes the root part is a ScalableFreeformRootEditPart; the zoom is read before the null
    // check below.
    ScalableFreeformRootEditPart rootEditPart = (ScalableFreeformRootEditPart) getOwner().getRoot();
    ZoomManager zoomManager = rootEditPart.getZoomManager();
    double zoom = zoomManager.getZoom();

    if (fConnection == null) {
      return;
    }

    fPList = fConnection.getBorderFigure(zoomManager.getZoom()).getPoints();
    fConnection.getBorderFigure(zoomManager.getZoom()).layout();

    PolygonDecoration target = fConnection.getTargetArrow();
    PolygonDecoration source = fConnection.getSourceArrow();

    if (source != null) {
      fPListSource.removeAllPoints();
      fPListSource.addAll(performZoomScale(zoom, source.getPoints()));
    }
    if (target != null) {
      fPListTarget.removeAllPoints();
      fPListTarget.addAll(performZoomScale(zoom, target.getPoints()));
    }

    // With an empty border polyline the superclass validation, and so relocation, is skipped.
    if (fPList.size() != 0) {
      super.validate();
    }
  }

  @Override
  public void erase() {
    if (fConnection != null) {
      fConnection.setForegroundColor(fConnection.getUnselectedColor());
    }
    super.erase();
  }

}
