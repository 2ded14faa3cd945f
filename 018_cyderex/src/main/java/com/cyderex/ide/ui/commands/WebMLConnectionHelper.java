/*
 * Picks a bendpoint for a new connection so it does not lie on top of existing connections between
 * the same two edit parts. It gathers the stored bendpoint strings in both directions and rewrites
 * the reverse ones in source-first order. It then walks candidate points outward from the middle
 * of the line until one is unused.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Bendpoints that keep connections between the same two elements apart. A bendpoint is stored in
 * gr:bendpoints as "sx,sy,tx,ty": its offsets from the centres of the source and of the target.
 */
public final class WebMLConnectionHelper {

	/** Distance between two connections of the same pair, measured at the middle of the line. */
	private static final int STEP = 20;

	private WebMLConnectionHelper() {
	}

	/**
	 * The bendpoint for a new connection from source to target: null (a straight line) when no
	 * connection joins the two yet, else one that none of the existing connections uses.
	 */
	public static int[] computeBendpoint(GraphicalEditPart source, GraphicalEditPart target) {
		// Every connection between the pair adds its stored value, whatever it is, so the set is
		// empty only when no connection joins the pair in either direction.
		Set<String> usedValues = new HashSet<String>();
		collectBendpoints(source, target, usedValues);
		Set<String> reverseValues = new HashSet<String>();
		collectBendpoints(target, source, reverseValues);
		for (String value : reverseValues) {
			// A reverse connection stores offsets from its own source first. Swapping the halves
			// expresses it from this source, so the new bendpoint cannot reuse its point.
			usedValues.add(swapPairs(value));
		}
		if (usedValues.isEmpty()) {
			return null;
		}
		return computeBendpoint(source, target, usedValues);
	}

	/**
	 * A bendpoint on the perpendicular through the middle of the line from source to target, at
	 * 20, -20, 40, -40, ... pixels from it: the first whose value is not in usedValues.
	 */
	public static int[] computeBendpoint(GraphicalEditPart source, GraphicalEditPart target, Set<String> usedValues) {
		Point s = center(source);
		Point t = center(target);
		// For example, centres (0,0) and (100,0) give the normal (0,1) and the middle (50,0). The
		// first candidate is (50,20), stored as "50,20,-50,20", and the next is (50,-20).
		double dx = t.x - s.x;
		double dy = t.y - s.y;
		double length = Math.sqrt(dx * dx + dy * dy);
		// the perpendicular of the line; a connection of an element with itself bends downwards
		double nx = length == 0 ? 0 : -dy / length;
		double ny = length == 0 ? 1 : dx / length;
		double mx = (s.x + t.x) / 2.0;
		double my = (s.y + t.y) / 2.0;
		// No bound is needed, because each k gives new points and the used set is finite.
		for (int k = 1;; k++) {
			for (int sign = 1; sign >= -1; sign -= 2) {
				int px = (int) Math.round(mx + sign * k * STEP * nx);
				int py = (int) Math.round(my + sign * k * STEP * ny);
				int[] values = new int[] { px - s.x, py - s.y, px - t.x, py - t.y };
				if (!usedValues.contains(StringUtils.join(ArrayUtils.toObject(values), ","))) {
					return values;
				}
			}
		}
	}

	private static void collectBendpoints(GraphicalEditPart from, GraphicalEditPart to, Set<String> usedValues) {
		@SuppressWarnings("unchecked")
		List<Object> connections = from.getSourceConnections() != null ? from.getSourceConnections() : Collections.emptyList();
		for (Object connection : connections) {
			ConnectionEditPart part = (ConnectionEditPart) connection;
			if (part.getTarget() == to && part.getModel() instanceof IMFElement) {
				usedValues.add(((IMFElement) part.getModel()).valueOf("@gr:bendpoints"));
			}
		}
	}

	private static String swapPairs(String value) {
		String[] parts = StringUtils.split(value, ",");
		if (parts == null || parts.length != 4) {
			// A value that is not made of four parts is kept as it is.
			return value;
		}
		return parts[2] + "," + parts[3] + "," + parts[0] + "," + parts[1];
	}

	private static Point center(GraphicalEditPart part) {
		// translateToAbsolute changes its argument, so the copy keeps the figure's own bounds
		// untouched.
		Rectangle bounds = part.getFigure().getBounds().getCopy();
		part.getFigure().translateToAbsolute(bounds);
		return bounds.getCenter();
	}
}
