/*
 * Anchors a Manhattan connection at the midpoint of one side of its owner figure, choosing the
 * side by a direction ray. Each location request builds the owner's box at double precision and
 * asks the connection's router for a preferred ray, falling back to right for a source anchor and
 * left for a target. It returns the point where that ray leaves the box, in absolute coordinates.
 * The chosen ray is kept as the current ray, which ManhattanRayHelper reads back. Anchors come in
 * source/target pairs that know each other, and preferred rays for many connections are delegated
 * to an optional ManhattanRaysProvider.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

public abstract class ManhattanNodeAnchor extends ChopboxAnchor {

  /**
   * Ray chosen by the latest updateCurrentRay call; null before the first location request.
   */
  private Ray                             currentRay;
  private final ManhattanRaysProvider     raysProvider;
  /**
   * Decides the fallback side and which preferred ray the router is asked for.
   */
  public  final boolean                   isSource;


  /**
   * Pairs a connection with a direction; both parts are asserted non-null.
   */
  public static final class ConnectionRays {
    public final Connection                     connection;
    public final Ray                            normalizedRay;

    private ConnectionRays(Connection connection, Ray normalizedRay) {
      super();
      this.connection = connection;
      this.normalizedRay = normalizedRay;
      Assert.isNotNull(connection);
      Assert.isNotNull(normalizedRay);
    }
  }

  /**
   * Builds a source and a target anchor on the same owner and provider, each returning the other
   * from getOtherManhattanNodeAnchor.
   */
  public static final class ManhattanNodeAnchors {
    public final ManhattanNodeAnchor        sourceAnchor;
    public final ManhattanNodeAnchor        targetAnchor;

    public ManhattanNodeAnchors(IFigure owner, ManhattanRaysProvider raysProvider) {
      super();
      this.sourceAnchor = new ManhattanNodeAnchor(owner, raysProvider, true) {
        @Override
        public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
          // The field is read when the method is called, not when the anchor is created, so it is
          // set once the constructor has returned.
          return targetAnchor;
        }
      };
      this.targetAnchor = new ManhattanNodeAnchor(owner, raysProvider, false) {
        @Override
        public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
          return sourceAnchor;
        }
      };
    }
  }

  /**
   * @param owner
   */
  protected ManhattanNodeAnchor(IFigure owner, ManhattanRaysProvider raysProvider, boolean isSource) {
    super(owner);
    this.raysProvider = raysProvider;
    this.isSource = isSource;
  }

  public abstract ManhattanNodeAnchor getOtherManhattanNodeAnchor();

  public final Ray getCurrentRay() {
    return currentRay;
  }


  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.draw2d.ChopboxAnchor#getBox()
   */
  @Override
  protected Rectangle getBox() {
    // Precision rectangle, so that getCopy() returns the precision type that updateCurrentRay
    // casts to.
    return new PrecisionRectangle(super.getBox());
  }

  @Override
  public final String toString() {
    return getClass().getSimpleName() + "{" + getOwner() + "}";
  }

  /**
   * @param connections
   * @return
   */
  public final Map<Connection,Ray> computePreferredSourceRays(List<Connection> connections, Map<Connection, Double> distances) {
    // Returns null when no provider was given.
    if (this.raysProvider != null) {
      return this.raysProvider.computePreferredSourceRays(connections, distances);
    }
    return null;
  }

  /**
   * @param connections
   * @return
   */
  public Map<Connection,Ray> computePreferredTargetRays(List<Connection> connections, Map<Connection, Ray> preferredSourceRays) {
    if (this.raysProvider != null) {
      return this.raysProvider.computePreferredTargetRays(connections, preferredSourceRays);
    }
    return null;
  }


  protected final Ray computeRay(Point sourcePoint, Point targetPoint, Connection connection) {
    Ray fixedRay = null;
    ConnectionRouter connectionRouter = (connection != null) ? connection.getConnectionRouter() : null;
    if (connectionRouter instanceof MFManhattanConnectionRouter) {
      // A non-null preferred ray from a Manhattan router wins over the default side.
      fixedRay = ((MFManhattanConnectionRouter)connectionRouter).getPreferredRay(connection, isSource);
      if (fixedRay != null)
        return fixedRay;
    }
    if (isSource) {
      return ManhattanRayHelper.RIGHT;
    }
    return ManhattanRayHelper.LEFT;
  }

  /*
   * Updates the current ray and returns the point where it leaves the box, relative to the owner.
   */
  protected final PrecisionPoint updateCurrentRay(Point reference, Connection connection) {
    // Throws IllegalArgumentException for a connection that is not an IManhattanConnection; null
    // is allowed.
    Preconditions.checkArgument((connection == null || connection instanceof IManhattanConnection));
    reference = new PrecisionPoint(reference);
    final PrecisionRectangle r = (PrecisionRectangle) this.getBox().getCopy();
    final PrecisionPoint prCenter = new PrecisionPoint(r.preciseX + r.preciseWidth / 2, r.preciseY + r.preciseHeight / 2);
    currentRay = computeRay(prCenter.getCopy(), reference.getCopy(), connection);
    // Each ray component is 0 or ±1, so the point lands on a side midpoint: box (0,0,80,40) has
    // center (40,20), and RIGHT gives (80,20) while UP gives (40,0).
    double px = prCenter.preciseX + (currentRay.x * r.preciseWidth / 2);
    double py = prCenter.preciseY + (currentRay.y * r.preciseHeight / 2);
    return (new PrecisionPoint(px, py));
  }

  public Point getLocation(Point reference, Connection connection) {
    // PrecisionPoint extends Point, so the cast keeps the coordinates and only changes the static
    // type.
    Point p = (Point)updateCurrentRay(reference, connection);
    // Converted to absolute coordinates, the space anchor locations are returned in.
    getOwner().translateToAbsolute(p);
    return p;
  }


  /*
   * (non-Javadoc)
   *
   * @see org.eclipse.draw2d.ChopboxAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
   */
  @Override
  public final Point getLocation(Point reference) {
    // With no connection there is no router to ask, so this yields the default side.
    return getLocation(reference, null);
  }

  @Override
  public final boolean equals(Object obj) {
    // The isSource flag and the ray provider take no part in equality.
    if (obj instanceof ManhattanNodeAnchor && super.equals(obj))
      return true;
    return false;
  }

}
