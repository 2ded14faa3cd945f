/*
 * Draws one process flow connector onto a Graphics2D as a right-angled route with rounded bends
 * and an arrowhead at the target. The constructor keeps the shared bounds map and the incoming and
 * outgoing connector maps, and marks the connector navigated when diagramData maps it to
 * Boolean.TRUE. draw picks a start point and a first stub direction (right side, top or bottom of
 * the source), then hands off to four route methods that call each other. Each route method draws
 * a segment and an arc before passing on, until routeFromRight reaches the target row and draws
 * the arrow. Navigated connectors get a second stroke one pixel aside so they look thicker.
 */
package com.cyderex.units.bpm.diagram;

import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.FlowConnector;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

/**
 * Figure representation of a FlowConnector on a ProcessDiagram.
 * 
 */
public class FlowConnectorFigure {

	/** The radius of the arc used to route flow connectors. **/
	private final static int ARC_RADIUS = 4;
	
	/** The fraction of the distance covered by a segment before the route bends. **/
	private static float MIDDLE_PERCENTAGE = 0.6f;

	/** The vertical space between flow connectors attached to the same side of a figure. **/
	private final static int FLOW_CONNECTOR_VERTICAL_SPACE = 4;

	/** The flowConnector in the model. **/
	private FlowConnector flowConnector;

	/** The bounds map containing the bounds of all the process diagram elements.**/
	private Map bounds;

	/** The outgoing flow connectors map. **/
	private MultiValueMap outgoingFlowConnectors;

	/** The incoming flow connectors map. **/
	private MultiValueMap incomingFlowConnectors;

	/** The graphics context used to draw. **/
	private Graphics2D gr;

	/** True if the FlowConnnector was navigated by the Process Instance. **/
	private boolean navigated;
	
	/**
	 * Set when the source is a BoundaryEvent; the route then leaves from below the owning
	 * activity, whose rectangle is used as the source bounds.
	 */
	private boolean fromBoundaryEvent = false;
	
	/**
	 * Counts route steps; each route method returns once it passes 100, which ends a chain of
	 * calls that would otherwise never reach the target.
	 */
	private int routeIteration = 0;

	/**
	 * Constructor.
	 * 
	 * @param flowConnector
	 * @param diagramData
	 * @param bounds
	 * @param outgoingFlowConnectors
	 * @param incomingFlowConnectors
	 * @param gr
	 */
	public FlowConnectorFigure(FlowConnector flowConnector, Map diagramData, Map bounds, MultiValueMap outgoingFlowConnectors, MultiValueMap incomingFlowConnectors, Graphics2D gr) {
		this.flowConnector = flowConnector;
		this.bounds = bounds;
		this.outgoingFlowConnectors = outgoingFlowConnectors;
		this.incomingFlowConnectors = incomingFlowConnectors;
		// A connector with no entry in diagramData gives null here and counts as not navigated.
		navigated = Boolean.TRUE.equals(diagramData.get(flowConnector));
		this.fromBoundaryEvent = flowConnector.getSource() instanceof BoundaryEvent;
		this.gr = gr;
	}

	/**
	 * Draws the flow connector figure.
	 */
	public void draw(DiagramConfiguration conf) {
		String label = flowConnector.getLabel();
		Activity sourceAct = flowConnector.getSource();
		Activity targetAct = flowConnector.getTarget();
		// Boundary events have no rectangle of their own in bounds, so the owning activity's
		// rectangle is looked up instead.
		if (this.fromBoundaryEvent) sourceAct = ((BoundaryEvent)sourceAct).getActivity();
		Rectangle source = (Rectangle) bounds.get(sourceAct);
		Rectangle target = (Rectangle) bounds.get(targetAct);
		Color color = navigated ? conf.NAVIGATED_FLOW_CONNECTOR_COLOR : conf.FLOW_CONNECTOR_COLOR;
		gr.setColor(color);
		int sx = 0, sy = 0;
		boolean fromTop = false, fromDown = this.fromBoundaryEvent;
		if (this.fromBoundaryEvent) {
			BoundaryEvent boundaryEvent = (BoundaryEvent)flowConnector.getSource();
			int boundaryEventIndex = boundaryEvent.getActivity().getBoundaryEvents().indexOf(boundaryEvent);
			// Boundary events sit along the bottom edge 20 px apart: with source.x 100 and index
			// 2, sx is 100 + 15 + 40 = 155, and sy is 11 px below the bottom edge.
			sx = source.x + 15 + (boundaryEventIndex * 20);
			sy = source.y + source.height + 11;
		}
		else {
			sx = source.x + source.width;
			sy = source.y + source.height / 2;
		}
		// The target is always entered at its left edge, at mid height unless several connectors
		// come in.
		int tx = target.x;
		int ty = target.y + target.height / 2;
		// position the source end point when the source has several outgoing flow connectors
		List outFlowConnectors = (List) outgoingFlowConnectors.getCollection(sourceAct);
		if (outFlowConnectors != null && outFlowConnectors.size() > 1 && !this.fromBoundaryEvent) {
			int outIndex = outFlowConnectors.indexOf(flowConnector);
			// On a gateway with several outgoing connectors, the first one leaves from the top
			// centre and the last from the bottom centre; the others are spread along the right
			// edge.
			if (sourceAct.isGateway() && outIndex == 0 && outFlowConnectors.size() > 1) {
				fromTop = true;
				sx = source.x + source.width / 2;
				sy = source.y;
			} else if (sourceAct.isGateway() && outIndex == outFlowConnectors.size() - 1 && outFlowConnectors.size() > 1) {
				fromDown = true;
				sx = source.x + source.width / 2;
				sy = source.y + source.height;
			} else {
				// The outgoing connectors are stacked 4 px apart: with height 40 and 3 connectors,
				// gap is (40 - 12) / 2 = 14, so index 1 leaves at source.y + 18.
				int gap = (source.height - outFlowConnectors.size() * FLOW_CONNECTOR_VERTICAL_SPACE) / 2;
				sy = source.y + gap + outIndex * FLOW_CONNECTOR_VERTICAL_SPACE;
			}
		}
		// position the target end point
		List inFlowConnectors = (List) incomingFlowConnectors.getCollection(targetAct);
		if (inFlowConnectors != null && inFlowConnectors.size() > 1) {
			int inIndex = inFlowConnectors.indexOf(flowConnector);
			// Using size - 1 centres the stack: with height 40 and 3 incoming connectors, gap is
			// (40 - 8) / 2 = 16, giving y + 16, y + 20 and y + 24.
			int gap = (target.height - (inFlowConnectors.size() - 1) * FLOW_CONNECTOR_VERTICAL_SPACE) / 2;
			ty = target.y + gap + inIndex * FLOW_CONNECTOR_VERTICAL_SPACE;
		}
		int nameHeight = DiagramHelper.getHeightInPixels(conf.FLOW_CONNECTOR_FONT, gr);
		// Each branch draws a 10 px stub in the leaving direction, moves the start point to the
		// stub's end, routes from there, and places the label beside the stub.
		if (fromTop) {
			gr.drawLine(sx, sy, sx, sy - 10);
			if (navigated) gr.drawLine(sx + 1, sy, sx + 1, sy - 10);
			sy = sy - 10;
			routeFromTop(sx, sy, tx, ty, color);
			// draw the label
			if (!StringUtils.isBlank(label)) {
				gr.setColor(conf.FLOW_CONNECTOR_NAME_COLOR);
				gr.setFont(conf.FLOW_CONNECTOR_FONT);
				// The label is raised half a line only when the target lies below and to the right
				// of the stub end.
				gr.drawString(label, sx + 2, sy - ((ty >= sy && tx >= sx) ? nameHeight / 2 : 0));
			}
		} else if (fromDown) {
			gr.drawLine(sx, sy, sx, sy + 10);
			if (navigated) gr.drawLine(sx - 1, sy, sx - 1, sy + 10);
			sy = sy + 10;
			routeFromDown(sx, sy, tx, ty, color);
			// draw the label
			if (!StringUtils.isBlank(label)) {
				gr.setColor(conf.FLOW_CONNECTOR_NAME_COLOR);
				gr.setFont(conf.FLOW_CONNECTOR_FONT);
				gr.drawString(label, sx + 2, sy);
			}
		} else {
			gr.drawLine(sx, sy, sx + 10, sy);
			if (navigated) gr.drawLine(sx, sy + 1, sx + 10, sy + 1);
			sx = sx + 10;
			routeFromRight(sx, sy, tx, ty, color);
			// draw the label
			if (!StringUtils.isBlank(label)) {
				gr.setColor(conf.FLOW_CONNECTOR_NAME_COLOR);
				gr.setFont(conf.FLOW_CONNECTOR_FONT);
				gr.drawString(label, sx - 2, sy - 5);
			}
		}
	}

	/**
	 * Used when the route must head left. If still right of the target, it runs left to 10 px
	 * short of tx, leaving room for the later turn back to the right.
	 */
	private void routeFromLeft(int sx, int sy, int tx, int ty, Color color) {
		// paranoid control
		if (routeIteration > 100) return;
		routeIteration++;
		// if needed adjust the source x coordinate
		if (sx > tx) {
			gr.drawLine(sx, sy, tx - 10, sy);
			if (navigated) gr.drawLine(sx, sy - 1, tx - 10, sy - 1);
			sx = tx - 10;
		}
		// draw route arc
		if (sy <= ty) {
			drawArc(sx - ARC_RADIUS, sy, 90.0, 90.0);
			if (navigated) drawArc(sx - ARC_RADIUS - 1, sy - 1, 90.0, 90.0);
			sx -= ARC_RADIUS;
			sy += ARC_RADIUS;
			routeFromDown(sx, sy, tx, ty, color);
		} else {
			drawArc(sx - ARC_RADIUS, sy - 8, 270.0, -90.0);
			if (navigated) drawArc(sx - ARC_RADIUS, sy - 8 - 1, 270.0, -90.0);
			sx -= ARC_RADIUS;
			sy -= ARC_RADIUS;
			routeFromTop(sx, sy, tx, ty, color);
		}
	}

	private void routeFromRight(int sx, int sy, int tx, int ty, Color color) {
		// paranoid control
		if (routeIteration > 100) return;
		routeIteration++;
		// if needed adjust the source x coordinate
		if (sx <= tx) {
			// The route covers MIDDLE_PERCENTAGE of the horizontal gap before bending: sx 100 and
			// tx 200 give middleX 160.
			int middleX = (int)(sx + (tx - sx) * MIDDLE_PERCENTAGE);
			gr.drawLine(sx, sy, middleX, sy);
			if (navigated) gr.drawLine(sx, sy + 1, middleX, sy + 1);
			sx = middleX;
		}
		// draw route arc
		if (Math.abs(sy - ty) < 8 && sx <= tx) {
			gr.drawLine(sx, sy, tx, sy);
			if (navigated) gr.drawLine(sx, sy + 1, tx, sy + 1);
			// The arrowhead is filled with a brighter shade and then outlined in the line colour.
			// Only the first three points of each array are used, giving a triangle with its tip
			// at tx that is 3 px deep when navigated and 2 px otherwise.
			gr.setColor(color.brighter());
			// draw the arrow
			if (navigated)
				gr.fillPolygon(new int[] { tx, tx - 3, tx - 3, tx }, new int[] { sy, sy - 3, sy + 3, sy }, 3);
			else
				gr.fillPolygon(new int[] { tx, tx - 2, tx - 2, tx }, new int[] { sy, sy - 2, sy + 2, sy }, 3);
			gr.setColor(color);
			if (navigated)
				gr.drawPolygon(new int[] { tx, tx - 3, tx - 3, tx }, new int[] { sy, sy - 3, sy + 3, sy }, 3);
			else
				gr.drawPolygon(new int[] { tx, tx - 2, tx - 2, tx }, new int[] { sy, sy - 2, sy + 2, sy }, 3);
		} else if (sy <= ty) {
			drawArc(sx - ARC_RADIUS, sy, 90.0, -90.0);
			if (navigated) drawArc2(sx - ARC_RADIUS + 1, sy + 1, 90.0, -90.0, 3);
			sx += ARC_RADIUS;
			sy += ARC_RADIUS;
			routeFromDown(sx, sy, tx, ty, color);
		} else {
			drawArc(sx - ARC_RADIUS, sy - 8, 0.0, -90.0);
			if (navigated) drawArc2(sx - ARC_RADIUS - 1, sy - 8 - 1, 0.0, -90.0, 5);
			sx += ARC_RADIUS;
			sy -= ARC_RADIUS;
			routeFromTop(sx, sy, tx, ty, color);
		}
	}

	/**
	 * Used when the route is heading up. ty is moved 5 px down before the climb, and the changed
	 * ty is passed on to the next route call.
	 */
	private void routeFromTop(int sx, int sy, int tx, int ty, Color color) {
		// paranoid control
		if (routeIteration > 100) return;
		routeIteration++;
		// if needed adjust the source y coordinate
		if (sy >= ty) {
			ty += 5;
			if (sx <= tx) {
				gr.drawLine(sx, sy, sx, ty);
				if (navigated) gr.drawLine(sx + 1, sy, sx + 1, ty);
				sy = ty;
			} else {
				// When the target is to the left, the route climbs only 60% of the way and then
				// bends left.
				int middleY = (int)(sy + (ty - sy) * MIDDLE_PERCENTAGE);
				gr.drawLine(sx, sy, sx, middleY);
				if (navigated) gr.drawLine(sx + 1, sy, sx + 1, middleY);
				sy = middleY;
			}
		}
		// draw route arc
		if (sx <= tx) {
			drawArc(sx, sy - ARC_RADIUS, 180.0, -90.0);
			if (navigated) drawArc2(sx + 1, sy - ARC_RADIUS, 180.0, -90.0, 5);
			sx += ARC_RADIUS;
			sy -= ARC_RADIUS;
			routeFromRight(sx, sy, tx, ty, color);
		} else {
			drawArc(sx - 8, sy - ARC_RADIUS, 0.0, 90.0);
			if (navigated) drawArc2(sx - 8 - 1, sy - ARC_RADIUS - 1, 0.0, 90.0, 5);
			sx -= ARC_RADIUS;
			sy -= ARC_RADIUS;
			routeFromLeft(sx, sy, tx, ty, color);
		}
	}

	/**
	 * Mirrors routeFromTop for a route heading down, moving ty 5 px up before the descent.
	 */
	private void routeFromDown(int sx, int sy, int tx, int ty, Color color) {
		// paranoid control
		if (routeIteration > 100) return;
		routeIteration++;
		// if needed adjust the source y coordinate
		if (sy < ty) {
			ty = ty -5;
			if (sx <= tx) {
				gr.drawLine(sx, sy, sx, ty);
				if (navigated) gr.drawLine(sx - 1, sy, sx - 1, ty);
				sy = ty;
			} else {
				int middleY = (int)(sy + (ty - sy) * MIDDLE_PERCENTAGE);
				gr.drawLine(sx, sy, sx, middleY);
				if (navigated) gr.drawLine(sx - 1, sy, sx - 1, middleY);
				sy = middleY;
			}
		}
		// draw route arc
		if (sx <= tx) {
			drawArc(sx, sy - ARC_RADIUS, 180.0, 90.0);
			if (navigated) drawArc2(sx - 1, sy - ARC_RADIUS - 1, 180.0, 90.0, 5);
			sx += ARC_RADIUS;
			sy += ARC_RADIUS;
			routeFromRight(sx, sy, tx, ty, color);
		} else {
			drawArc(sx - 8, sy - ARC_RADIUS, 0.0, -90.0);
			if (navigated) drawArc2(sx - 8 + 1, sy - ARC_RADIUS + 1, 0.0, -90.0, 3);
			sx -= ARC_RADIUS;
			sy += ARC_RADIUS;
			routeFromLeft(sx, sy, tx, ty, color);
		}
	}

	/**
	 * Draws a quarter arc in an 8 px square whose top-left corner is at (x, y); angles are in
	 * degrees, and a positive extent turns counter-clockwise, as in Arc2D.
	 */
	private void drawArc(double x, double y, double start, double extent) {
		gr.draw(new Arc2D.Double(x, y, ARC_RADIUS * 2, ARC_RADIUS * 2, start, extent, Arc2D.OPEN));
	}

	/**
	 * Same as drawArc but with a given radius, so the second stroke of a navigated route can
	 * follow the first.
	 */
	private void drawArc2(double x, double y, double start, double extent, int radius) {
		gr.draw(new Arc2D.Double(x, y, radius * 2, radius * 2, start, extent, Arc2D.OPEN));
	}

}
