/*
 * Static helpers that reduce geometry to one of four axis-aligned unit rays, working from an
 * anchor, from a rectangle and a point, from a pair of points, or from the first or last segment
 * of a connection route.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

public final class ManhattanRayHelper {
  public static final Ray UP    = new Ray(0, -1);
  public static final Ray DOWN  = new Ray(0, 1);
  public static final Ray LEFT  = new Ray(-1, 0);
  public static final Ray RIGHT = new Ray(1, 0);


  private ManhattanRayHelper() {
    super();
  }

  /**
   * Returns the direction of the rectangle side nearest to the point.
   *
   * @param r
   * @param p
   * @return
   */
  private final static Ray getNormalizedRay(Rectangle r, Point p) {
    int diffLeft = Math.abs(r.x - p.x);
    int d = diffLeft;
    Ray ret = LEFT;

    diffLeft = Math.abs(r.y - p.y);
    // Ties go to the later test for top and bottom but not for right: for r=(0,0,100,50) and
    // p=(90,10), top and right are both 10 away and UP is returned.
    if (diffLeft <= d) {
      d = diffLeft;
      ret = UP;
    }

    diffLeft = Math.abs(r.bottom() - p.y);
    if (diffLeft <= d) {
      d = diffLeft;
      ret = DOWN;
    }

    diffLeft = Math.abs(r.right() - p.x);
    if (diffLeft < d) {
      d = diffLeft;
      ret = RIGHT;
    }
    return ret;
  }

  /**
   * @param anchor
   * @param reference
   * @param isSource
   * @return
   */
  final static Ray getNormalizedRay(ConnectionAnchor anchor, Point reference, boolean isSource) {
    Ray defaultRay = (isSource) ? RIGHT : LEFT;
    IFigure fig = anchor.getOwner();
    // A Manhattan anchor reports the ray from its latest location call instead of measuring.
    if (anchor instanceof ManhattanNodeAnchor) {
      return ((ManhattanNodeAnchor)anchor).getCurrentRay();
    }
    else if (fig == null && defaultRay != null) {
      return defaultRay;
    }
    // Bounds are copied before the absolute translation, so the figure's own bounds stay
    // unchanged.
    Rectangle rect = fig.getBounds().getCopy();
    fig.translateToAbsolute(rect);
    return getNormalizedRay(rect, reference);
  }

  /**
   * @param route
   * @param starting
   * @return
   */
  public final static Ray getRay(Connection route, boolean starting) {
    if (route == null)
      return null;
    // Uses an end point and its neighbour, so the ray points from the end back along the route:
    // for (0,0),(10,0),(10,40) the start gives RIGHT and the end gives UP.
    PointList pl = route.getPoints();
    int nps = pl.size();
    Point p = null;
    Point pAdjacent = null;
    if (starting) {
      p = pl.getPoint(0);
      pAdjacent = pl.getPoint(1);
    }
    else {
      pAdjacent = pl.getPoint(nps - 2);
      p = pl.getPoint(nps - 1);
    }
    return getNormalizedRay(p, pAdjacent);
  }

  /**
   * @param p1
   * @param p2
   * @return
   */
  public final static Ray getNormalizedRay(Point p1, Point p2) {
    PrecisionPoint P1 = new PrecisionPoint(p1);
    PrecisionPoint P2 = new PrecisionPoint(p2);
    double dx = P2.preciseX - P1.preciseX;
    double dy = P2.preciseY - P1.preciseY;
    // Equal |dx| and |dy| fall to the vertical case, and two equal points give UP.
    if (Math.abs(dx) > Math.abs(dy)) {
      if (dx > 0)
        return RIGHT;
      return LEFT;
    }
    else {
      if (dy > 0)
        return DOWN;
      return UP;
    }
  }
}
