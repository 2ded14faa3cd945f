/*
 * Lets the user drag the middle part of a connection routed by a ManhattanConstraint, using one
 * creation handle placed on an inner segment. During a move or create drag, the policy saves the
 * connection's routing constraint once. It then sets a constraint built from each request as live
 * feedback and puts the saved one back when feedback is erased. getCommand builds the same kind of
 * constraint into a ManhattanBendpointCommand, but only when the host model's project is editable.
 * A listener on the connection's points re-creates the handle while the host is selected.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.ManhattanBendpointCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.ManhattanConstraint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;
import org.eclipse.gef.handles.BendpointCreationHandle;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.swt.graphics.Cursor;

public class ManhattanBendpointEditPolicy
    extends SelectionHandlesEditPolicy
    implements PropertyChangeListener {

  /**
   * Passed to every command as its attribute qualified name.
   */
  private final String fBendpointsQName;
  /**
   * Null means nothing is saved for the current drag; NULL_CONSTRAINT records that the connection
   * had no constraint, so restoring can tell the two cases apart.
   */
  private ManhattanConstraint originalConstraint;
  /**
   * When true, a move request yields a command whose constraint is built without the request, and
   * the next move feedback clears the flag and restores the saved constraint first.
   */
  private boolean isDeleting = false;

  public ManhattanBendpointEditPolicy(String bendpointsQName) {
    this.fBendpointsQName = bendpointsQName;
  }

  public final String getBendpointsQName() {
    return fBendpointsQName;
  }

  protected final Connection getConnection() {
    return (Connection) ((ConnectionEditPart) getHost()).getFigure();
  }

  @Override
  public final void activate() {
    super.activate();
    // Registering for PROPERTY_POINTS is what drives propertyChange; deactivate removes the same
    // listener before the superclass runs.
    getConnection().addPropertyChangeListener(Connection.PROPERTY_POINTS, this);
  }

  @Override
  public final void deactivate() {
    getConnection().removePropertyChangeListener(Connection.PROPERTY_POINTS, this);
    super.deactivate();
  }

  @Override
  public final void eraseSourceFeedback(Request request) {
    // Only bendpoint drags replaced the constraint, so only they restore it; clearing the field
    // lets the next drag save the current constraint afresh.
    if (RequestConstants.REQ_MOVE_BENDPOINT.equals(request.getType())
        || RequestConstants.REQ_CREATE_BENDPOINT.equals(request.getType())) {
      restoreOriginalConstraint();
      originalConstraint = null;
    }
  }

  @SuppressWarnings("deprecation")
@Override
  public final Command getCommand(Request request) {
    IMFElement elem = (IMFElement) getHost().getModel();
    // No command is returned for elements in non-editable projects, so these drags produce no
    // command.
    if (!MFMultiEditor.isEditableProject(elem)) {
      return null;
    }
    if (RequestConstants.REQ_MOVE_BENDPOINT.equals(request.getType())) {
      // The branches differ only in the deleting flag; create requests always build from the
      // request.
      if (isDeleting) {
        return getManhattanBendpointCommand((BendpointRequest) request, elem, true);
      } else {
        return getManhattanBendpointCommand((BendpointRequest) request, elem, false);
      }
    }
    if (RequestConstants.REQ_CREATE_BENDPOINT.equals(request.getType())) {
      return getManhattanBendpointCommand((BendpointRequest) request, elem, false);
    }
    return null;
  }

  @Override
  public final void showSourceFeedback(Request request) {
    if (RequestConstants.REQ_MOVE_BENDPOINT.equals(request.getType())) {
      showMoveBendpointFeedback((BendpointRequest) request);
    } else if (RequestConstants.REQ_CREATE_BENDPOINT.equals(request.getType())) {
      showCreateBendpointFeedback((BendpointRequest) request);
    }
  }

  @SuppressWarnings("deprecation")
@Override
  public final void propertyChange(PropertyChangeEvent evt) {
    // A nonzero selection state means the host is selected, so the handles are re-created from the
    // connection's new points.
    if (getHost().getSelected() != 0) {
      addSelectionHandles();
    }
  }

  private Command getManhattanBendpointCommand(BendpointRequest request,
      IMFElement elem, boolean isDeleting) {
    ManhattanBendpointCommand cmd = new ManhattanBendpointCommand(elem.getModelId());

    ManhattanConstraint newConstraint = null;
    try {
      // A failure to build the constraint is logged and yields no command.
      newConstraint =
          ManhattanConstraint.createManhattanConstraint(isDeleting ? null : request,
              getConnection());
    } catch (MFException e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      return null;
    }
    cmd.setConstraint(newConstraint);
    // The edited element comes from the request's source part, while elem supplies only the model
    // id.
    cmd.setElement((IMFElement) request.getSource().getModel());
    cmd.setAttributeQName(getBendpointsQName());

    return cmd;
  }

  @Override
  protected List<ManhattanBendpointCreationHandle> createSelectionHandles() {
    PointList points = getConnection().getPoints();
    // With three or fewer points (two or fewer segments) no location exists, so no handle is
    // shown.
    if (ManhattanBendpointConnectionLocator.computeLocationPoint(points) == null) {
      return Collections.emptyList();
    }
    final ConnectionEditPart connEP = (ConnectionEditPart) getHost();
    List<ManhattanBendpointCreationHandle> list = Lists.newArrayList();
    // A single handle at index 0; its locator, not the index, decides which segment it sits on.
    list.add(new ManhattanBendpointCreationHandle(connEP, 0, getConnection()));
    return list;
  }

  private void restoreOriginalConstraint() {
    if (originalConstraint != null) {
      // The sentinel is turned back into null so the figure regains its original unconstrained
      // state.
      if (originalConstraint == ManhattanConstraint.NULL_CONSTRAINT) {
        getConnection().setRoutingConstraint(null);
      } else {
        getConnection().setRoutingConstraint(originalConstraint);
      }
    }
  }

  private void saveOriginalConstraint() {
    // Assumes the current routing constraint is a ManhattanConstraint or null.
    originalConstraint = (ManhattanConstraint) getConnection().getRoutingConstraint();
    if (originalConstraint == null) {
      originalConstraint = ManhattanConstraint.NULL_CONSTRAINT;
    }
    getConnection().setRoutingConstraint(originalConstraint);
  }

  private void showMoveBendpointFeedback(BendpointRequest request) {
    try {
      // Leave the deleting state and restore the original constraint before moving
      if (isDeleting) {
        isDeleting = false;
        // Restores and clears the saved constraint, so the check below saves it again.
        eraseSourceFeedback(request);
      }
      if (originalConstraint == null) {
        saveOriginalConstraint();
      }
      ManhattanConstraint newConstraint = null;
      try {
        newConstraint =
            ManhattanConstraint.createManhattanConstraint(request, getConnection());
      } catch (MFException e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        return;
      }
      getConnection().setRoutingConstraint(newConstraint);
    } catch (IndexOutOfBoundsException e) {
      return;
    }
  }

  private void showCreateBendpointFeedback(BendpointRequest request) {
    // Same as move feedback, without the deleting state.
    if (originalConstraint == null) {
      saveOriginalConstraint();
    }
    ManhattanConstraint newConstraint = null;
    try {
      newConstraint =
          ManhattanConstraint.createManhattanConstraint(request, getConnection());
    } catch (MFException e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      return;
    }
    getConnection().setRoutingConstraint(newConstraint);
  }

  /**
   * Hands itself to its locator so the locator can switch the handle's cursor as the chosen
   * segment changes.
   */
  protected static final class ManhattanBendpointCreationHandle
      extends BendpointCreationHandle {

    public ManhattanBendpointCreationHandle(ConnectionEditPart owner, int index,
        Connection connection) {
      super(owner, index, new ManhattanBendpointConnectionLocator(connection));
      ((ManhattanBendpointConnectionLocator) getLocator()).setManhattanBendpointCreationHandle(this);
    }
  }

  public static final class ManhattanBendpointConnectionLocator
      extends ConnectionLocator {

    /**
     * Null until set; getLocation then skips the cursor update.
     */
    private ManhattanBendpointCreationHandle handle;

    public ManhattanBendpointConnectionLocator(Connection connection) {
      super(connection);
    }

    public void setManhattanBendpointCreationHandle(
        ManhattanBendpointCreationHandle handle) {
      this.handle = handle;
    }

    @Override
    protected Point getLocation(PointList points) {
      LocationPointInfo pair = computeLocationPoint(points);
      if (pair == null) {
        return null;
      }

      Cursor newCurrentCursor = pair.cursor;
      // The cursor is set only when it differs, avoiding a reset on every relocation.
      if (handle != null && newCurrentCursor != handle.getCursor()) {
        handle.setCursor(newCurrentCursor);
      }
      return pair.point;
    }

    /**
     * With 5 segments the third is used (points 2–3); with 3 the middle one (points 1–2). Other
     * counts above 2 search inner segments for one crossed by the straight first-to-last line. If
     * none is crossed, 4 segments fall back by vertical order, and any other count gives null.
     * Example: 6 points give 5 segments, so the midpoint of points 2 and 3 is returned.
     */
    public static final LocationPointInfo computeLocationPoint(PointList points) {
      int segments = points.size() - 1;
      if (segments <= 2) {
        return null;
      }
      if (segments == 5) {
        Point p1 = points.getPoint(2);
        Point p2 = points.getPoint(3);
        return computeLocationPoint(p1, p2);
      } else if (segments == 3) {
        Point p1 = points.getPoint(1);
        Point p2 = points.getPoint(2);
        return computeLocationPoint(p1, p2);
      } else {
        // A two-point line from the first to the last point, used only for the crossing test.
        PointList segment = new PointList();
        Point first = points.getFirstPoint();
        Point last = points.getLastPoint();
        segment.addPoint(first);
        segment.addPoint(last);
        // i runs from 1 to segments − 2, skipping the first and last segments; with 4 segments it
        // tests points 1–2 and 2–3.
        for (int i = 1; i < segments - 1; i++) {
          Point p1 = points.getPoint(i);
          Point p2 = points.getPoint(i + 1);
          Rectangle rect = new Rectangle(p1, p2);
          // Each side shrinks by 1% of the width or height, truncated to int; a 250 px wide box
          // loses 2 px per side, and one under 100 px loses none.
          rect.shrink((int) (rect.width * 0.01), (int) (rect.height * 0.01));
          if (segment.intersects(rect)) {
            return computeLocationPoint(p1, p2);
          }
        }
        if (segments == 4) {
          // In draw2d y grows downward, so this branch means the first point is above the last.
          if (first.y < last.y) {
            return computeLocationPoint(points.getPoint(1), points.getPoint(2));
          } else {
            return computeLocationPoint(points.getPoint(2), points.getPoint(3));
          }
        }
      }
      return null;
    }

    private static final LocationPointInfo computeLocationPoint(Point p1, Point p2) {
      // Integer midpoint: (10,5) and (10,25) give (10,15), and because x is equal (a vertical
      // segment) the cursor is SIZEWE. Equal y gives SIZENS, and a diagonal segment keeps SIZEALL.
      Point p = new PrecisionPoint((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
      Cursor newCurrentCursor = SharedCursors.SIZEALL;
      if (p1.x == p2.x) {
        newCurrentCursor = SharedCursors.SIZEWE;
      } else if (p1.y == p2.y) {
        newCurrentCursor = SharedCursors.SIZENS;
      }
      return new LocationPointInfo(p, newCurrentCursor);
    }
  }

  /**
   * Immutable point and cursor pair; the constructor rejects null for either with a
   * NullPointerException, and equality and hash use both fields.
   */
  public static final class LocationPointInfo {

    public final Point point;
    public final Cursor cursor;

    private LocationPointInfo(Point point, Cursor cursor) {
      this.point = Preconditions.checkNotNull(point);
      this.cursor = Preconditions.checkNotNull(cursor);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof LocationPointInfo) {
        LocationPointInfo other = (LocationPointInfo) obj;
        return Objects.equal(point, other.point) && Objects.equal(cursor, other.cursor);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(point, cursor);
    }
  }
}
