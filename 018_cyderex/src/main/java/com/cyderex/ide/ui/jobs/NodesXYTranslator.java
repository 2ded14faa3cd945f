/*
 * A SAX handler that gathers layout data while a WebML document is parsed, then turns it into
 * relative coordinate strings. Each no-namespace element with an id and graph-namespace x and y
 * becomes either a node, with a 40x30 box centred on that point, or a connection, with bendpoint
 * lists. A stack of open element ids links each node to its nearest ancestor with an id, and links
 * each connection to its enclosing element as source. After parsing, getNodesXY and
 * getConnectionsXY read the collected maps. They must not be called before the parse ends.
 */
package com.cyderex.ide.ui.jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * NodesXYTranslator is an auxiliary class used to translate from WebML nodes' coordinates to
 * relative nodes' XY, and from connections' bendpoints to offsets from their source and target
 * nodes. Nodes' XY are recomputed based on all nodes' coordinates and a default size.
 */
public class NodesXYTranslator extends DefaultHandler {

	/**
	 * getOverallBounds calls union on these stored rectangles, so after getNodesXY they hold each
	 * node's overall bounds.
	 */
	private Map<String, Rectangle> bounds;

	private Map<String, Point> centers;

	/**
	 * Keyed by the nearest enclosing non-empty id, which may belong to an element that is not
	 * itself a node.
	 */
	private Map<String, Set<String>> childIds;

	/**
	 * Roots from which computeNodesXY starts: nodes named Structure, SITEVIEW or SERVICEVIEW.
	 */
	private Set<String> graphIds;

	/**
	 * Holds one entry per open element, with "" for elements without an id. It is pushed on every
	 * start and popped on every end.
	 */
	private Stack<String> ids;

	private List<String> nodeIds;

	/**
	 * For each connection, xBendpoints and yBendpoints hold arrays of the same length, paired by
	 * index.
	 */
	private Map<String, int[]> xBendpoints;

	private Map<String, int[]> yBendpoints;

	private Set<String> connIds;

	private Map<String, String> sourceIds;

	private Map<String, String> targetIds;

	public NodesXYTranslator() {
		bounds = new HashMap<String, Rectangle>();
		centers = new HashMap<String, Point>();
		childIds = new HashMap<String, Set<String>>();
		graphIds = new HashSet<String>();
		ids = new Stack<String>();
		nodeIds = new ArrayList<String>();
		xBendpoints = new HashMap<String, int[]>();
		yBendpoints = new HashMap<String, int[]>();
		connIds = new HashSet<String>();
		sourceIds = new HashMap<String, String>();
		targetIds = new HashMap<String, String>();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		// defaultString turns a missing attribute into "", so the emptiness checks below cover
		// both absent and empty values.
		String id = StringUtils.defaultString(attributes.getValue("", "id"));
		String xString = StringUtils.defaultString(attributes.getValue("http://www.webml.org/graph", "x"));
		String yString = StringUtils.defaultString(attributes.getValue("http://www.webml.org/graph", "y"));

		if (!id.equals("") && !xString.equals("") && !yString.equals("") && isNode(uri, localName)) {
			try {
				// The value is parsed as a float and truncated, so "12.7" gives 12.
				int x = (int) Float.parseFloat(xString);
				int y = (int) Float.parseFloat(yString);
				// A node is given a default size and centered on (x, y)
				Rectangle r = new Rectangle(x, y, 40, 30);
				// For example, x=100 and y=60 give a rectangle at (80,45) of size 40x30.
				r.translate(-r.width / 2, -r.height / 2);
				bounds.put(id, r);
				centers.put(id, new Point(x, y));
				// This must run before this element's own id is pushed, so the stack holds only
				// ancestors at this point.
				registerChildId(id);
				nodeIds.add(id);
				if (uri.equals("") && (localName.equals("Structure") || localName.equals("SITEVIEW") || localName.equals("SERVICEVIEW"))) {
					graphIds.add(id);
				}
			} catch (NumberFormatException nfe) {
				// ignore the node instead of blocking the schema loading
			}

		} else if (!id.equals("") && !xString.equals("") && !yString.equals("") && isConnection(uri, localName)) {
			// Both lists split on commas: x "10,20" with y "5,6" gives bendpoints (10,5) and
			// (20,6). Lists of different lengths drop the connection.
			String[] xStrings = StringUtils.split(xString, ',');
			String[] yStrings = StringUtils.split(yString, ',');
			if (xStrings.length == yStrings.length) {
				try {
					int[] xs = new int[xStrings.length];
					int[] ys = new int[yStrings.length];
					for (int i = 0; i < xStrings.length; i++) {
						xs[i] = (int) Float.parseFloat(xStrings[i]);
						ys[i] = (int) Float.parseFloat(yStrings[i]);
					}
					connIds.add(id);
					xBendpoints.put(id, xs);
					yBendpoints.put(id, ys);
					// The enclosing element's id is taken as the source. It is "" when that
					// element has no id.
					sourceIds.put(id, ids.peek());
					targetIds.put(id, attributes.getValue("to"));
				} catch (NumberFormatException nfe) {
					// ignore the connection instead of blocking the schema loading
				}
			}

		}

		// Every element is pushed, even ignored ones, so the pop in endElement stays matched.
		ids.push(id);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		ids.pop();
	}

	private void registerChildId(String id) {
		// The walk starts at the top of the stack, the nearest ancestor, and skips "" entries. The
		// node is attached to the first ancestor that has an id.
		ListIterator<String> i = ids.listIterator(ids.size());
		String ancestorId;
		while (i.hasPrevious()) {
			ancestorId = i.previous();
			if (!ancestorId.equals("")) {
				Set<String> idSet = childIds.get(ancestorId);
				if (null == idSet) {
					idSet = new HashSet<String>();
					childIds.put(ancestorId, idSet);
				}
				idSet.add(id);
				break;
			}
		}
	}

	private boolean isNode(String uri, String localName) {
		// isNode and isConnection split no-namespace elements by the four link names. Elements in
		// any namespace are neither.
		return uri.equals("") && !(localName.equals("LINK") || localName.equals("OK-LINK") || localName.equals("KO-LINK") || localName.equals("RELATIONSHIP"));
	}

	private boolean isConnection(String uri, String localName) {
		return uri.equals("") && (localName.equals("LINK") || localName.equals("OK-LINK") || localName.equals("KO-LINK") || localName.equals("RELATIONSHIP"));
	}

	/**
	 * Computes the nodes' overall bounds and translates them into XY offsets relative to their
	 * parent (it also applies a little enlargement to avoid excessive proximity of nodes).
	 */
	public Map<String, String> getNodesXY() {
		// The cache is filled children first through recursion, so ids already computed are
		// reused.
		Map<String, Rectangle> overallBounds = new HashMap<String, Rectangle>();
		for (String id : nodeIds) {
			overallBounds.put(id, getOverallBounds(id, overallBounds));
		}
		Map<String, String> nodesXY = new HashMap<String, String>();
		// Entries are written only for descendants of the graph roots. The roots themselves get no
		// XY.
		for (String id : graphIds) {
			computeNodesXY(id, nodesXY, overallBounds);
		}
		return nodesXY;
	}

	public Map<String, String> getConnectionsXY() {
		Map<String, String> connectionsXY = new HashMap<String, String>();
		for (String id : connIds) {
			// A connection is skipped when its source or target id has no recorded centre.
			Point sourceXY = centers.get(sourceIds.get(id));
			Point targetXY = centers.get(targetIds.get(id));
			if (null != sourceXY && null != targetXY) {
				int[] xs = xBendpoints.get(id);
				int[] ys = yBendpoints.get(id);
				String[] diffs = new String[xs.length];
				for (int i = 0; i < xs.length; i++) {
					Point bendpointXY = new Point(xs[i], ys[i]);
					// For example, bendpoint (150,80) minus source centre (100,60) is 50,20,
					// written as 57,23 after expansion.
					Dimension sourceDiff = bendpointXY.getDifference(sourceXY);
					Dimension targetDiff = bendpointXY.getDifference(targetXY);
					diffs[i] = getExpanded(sourceDiff.width) + "," + getExpanded(sourceDiff.height) + "," + getExpanded(targetDiff.width) + ","
							+ getExpanded(targetDiff.height);
				}
				// Each bendpoint yields four comma-separated values, and bendpoints are joined
				// with ';'.
				connectionsXY.put(id, StringUtils.join(diffs, ';'));
			}
		}
		return connectionsXY;
	}

	private void computeNodesXY(String id, Map<String, String> nodesXY, Map<String, Rectangle> overallBounds) {
		Rectangle bounds = overallBounds.get(id);
		Point topLeft = bounds.getTopLeft();
		if (null != childIds.get(id)) {
			for (String childId : childIds.get(id)) {
				computeNodesXY(childId, nodesXY, overallBounds);
				Rectangle childBounds = overallBounds.get(childId);
				// The offset is measured from the parent's overall top-left. With parent (80,45)
				// and child (120,95), the offset 40,50 is written as "46,57".
				Dimension relXY = childBounds.getTopLeft().getDifference(topLeft);
				nodesXY.put(childId, new StringBuilder(Integer.toString(getExpanded(relXY.width))).append(',').append(Integer.toString(getExpanded(relXY.height))).toString());
			}
		}
	}

	/**
	 * Gets the overall bounds of the given node, that is, the super rectangle that includes the
	 * bounds of the given node's children. Computed results are cached in the given map.
	 */
	private Rectangle getOverallBounds(String id, Map<String, Rectangle> overallBounds) {
		// Returns the cached rectangle, so each node is computed once.
		if (null != overallBounds.get(id)) {
			return overallBounds.get(id);
		}
		Rectangle r = bounds.get(id);
		if (null != childIds.get(id)) {
			for (String childId : childIds.get(id)) {
				r.union(getOverallBounds(childId, overallBounds));
			}
		}
		overallBounds.put(id, r);
		return r;
	}

	private int getExpanded(int value) {
		// The cast truncates toward zero: 50 gives 57, and -10 gives -11.
		return (int) (value * 1.15);
	}

}
