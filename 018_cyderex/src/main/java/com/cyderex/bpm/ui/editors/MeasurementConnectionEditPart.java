/*
 * Edit part for a measurement connection that decides where the connection's target end is
 * anchored. When the target is a graphical part that is not a node, the anchor box is the first or
 * last segment of the target's polyline figure, chosen by the measurement's type. When that does
 * not hold but a source exists, the end is pinned to a small box below and left of the source.
 * Otherwise the inherited anchor is used. Reconnecting the target is delegated to a dedicated
 * command, and a single endpoint handle is offered on selection.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.commands.ReconnectMeasurmentConnectorTargetCommand;
import com.cyderex.commons.mf.ui.editors.AbstractFakeConnectionEditPart;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.handles.ConnectionEndpointHandle;
import org.eclipse.gef.requests.ReconnectRequest;

public abstract class MeasurementConnectionEditPart extends AbstractFakeConnectionEditPart {

  public MeasurementConnectionEditPart(MeasurementConnection model) {
  }

  @Override
  protected ConnectionAnchor getTargetConnectionAnchor() {
    EditPart targetEditPart = getTarget();
    EditPart sourceEditPart = getSource();
    if (targetEditPart instanceof GraphicalEditPart
        && !(targetEditPart instanceof NodeEditPart)) {
      IFigure f = ((GraphicalEditPart) targetEditPart).getFigure();
      // The target figure is expected to be a Polyline; if that cast or the segment computation
      // fails, the error is logged and the figure's plain bounds are used.
      return new ChopboxAnchor(f) {
        @Override
        protected Rectangle getBox() {
          try {
            MeasurementConnection model = (MeasurementConnection) getModel();
            IMeasurement measurement = model.measurement;
            return computeSegmentBounds(measurement, (Polyline) getOwner());
          } catch (Throwable e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
            return super.getBox();
          }
        }

        @Override
        public String toString() {
          return new StringBuilder("").append(
              MeasurementConnectionEditPart.class.getSimpleName()).append(
              ".").append(super.toString()).toString();
        }
      };
    } else if (sourceEditPart != null) {
      IFigure f = ((GraphicalEditPart) sourceEditPart).getFigure();
      return new ChopboxAnchor(f) {
        @Override
        protected Rectangle getBox() {
          try {
            // Example: a source box at x 100, y 50, width 80, height 30 has bottom-left (100, 80),
            // so the 2 by 2 box ends up at (60, 120).
            Rectangle rect = new Rectangle(
                super.getBox().getBottomLeft(), new Dimension(2, 2));
            rect.translate(-40, 40);
            return rect;
          } catch (Throwable e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
            return super.getBox();
          }
        }

        @Override
        public String toString() {
          return new StringBuilder("").append(
              MeasurementConnectionEditPart.class.getSimpleName()).append(
              ".invalid.").append(super.toString()).toString();
        }
      };
    }
    return super.getTargetConnectionAnchor();
  }

  /**
   * The polyline needs at least two points. START measurements use the last segment, all others
   * the first; points (0,0), (10,0), (10,20) flatten to six ints, so START takes (10,0) and
   * (10,20). The rectangle spans both points and is then grown by 2 on every side.
   */
  public static final Rectangle computeSegmentBounds(IMeasurement measurement, Polyline polyline) {
    int[] pointsArray = polyline.getPoints().toIntArray();
    int size = pointsArray.length;
    Point p0 = null;
    Point p1 = null;
    MeasurementConnection.Type type = MeasurementConnection.computeType(measurement);
    if (MeasurementConnection.Type.START == type) {
      p0 = new Point(pointsArray[size - 4],  pointsArray[size - 3]);
      p1 = new Point(pointsArray[size - 2],  pointsArray[size - 1]);
    } else {
      p0 = new Point(pointsArray[0], pointsArray[1]);
      p1 = new Point(pointsArray[2], pointsArray[3]);
    }
    Rectangle r = new Rectangle(p0, p1);
    r.expand(2, 2);
    return r;
  }

  /**
   * Every reconnect-target request gets a new command built from that request; no check is made
   * here.
   */
  public Command getReconnectTargetCommand(ReconnectRequest request) {
    return new ReconnectMeasurmentConnectorTargetCommand(request);
  }

  public List createSelectionHandles() {
    List list = new ArrayList();
    // Only one endpoint handle is created, so a single end of the connection gets a drag handle.
    list.add(new ConnectionEndpointHandle(this, 3));
    return list;
  }
}
