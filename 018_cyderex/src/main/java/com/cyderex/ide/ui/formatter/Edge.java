/*
 * Connection between two nodes plus its bendpoints, which are read from the element's
 * gr:bendpoints attribute when the edge is built.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.draw2d.IFigure;

class Edge {
	public final Node			source;
	public final Node			target;
	public final IMFElement		element;
	public final IFigure		figure;
	public final List<Bendpoint>	bendpoints;

	public Edge(Node source, Node target, IMFElement element, IFigure figure) {
		this.source = source;
		this.target = target;
		this.element = element;
		this.figure = figure;

		this.bendpoints = new ArrayList<Bendpoint>();

		// Bendpoints are separated by ';' and each one is written as sx,sy,tx,ty. For example,
		// "10,0,-40,5" gives sx=10, sy=0, tx=-40, ty=5. Non-numeric parts become 0.
		String[] values = StringUtils.split(element.valueOf("@gr:bendpoints"), ";");
		for (int i = 0; i < values.length; i++) {
			Bendpoint point = new Bendpoint();
			String[] bpValues = StringUtils.split(values[i], ",");
			point.sx = NumberUtils.toInt(bpValues[0]);
			point.sy = NumberUtils.toInt(bpValues[1]);
			point.tx = NumberUtils.toInt(bpValues[2]);
			point.ty = NumberUtils.toInt(bpValues[3]);

			bendpoints.add(point);
		}
	}

	public List<Bendpoint> getBendpoints() {
		return bendpoints;
	}

	public String toString() {
		return StringUtils.join(bendpoints, '|');
	}

	/**
	 * Offsets of one bendpoint from the source end (sx, sy) and from the target end (tx, ty).
	 * toString writes them in the same comma form the constructor reads.
	 */
	public static class Bendpoint {
		public int	sx	= 0;
		public int	sy	= 0;

		public int	tx	= 0;
		public int	ty	= 0;

		public String toString() {
			return new StringBuilder(String.valueOf(sx)).append(",").append(sy).append(",").append(tx).append(",")
					.append(ty).toString();
		}
	}
}
