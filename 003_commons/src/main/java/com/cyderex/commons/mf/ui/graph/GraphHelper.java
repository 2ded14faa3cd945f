/*
 * Builds a draw2d DirectedGraph from the edit parts reachable through connections from a root
 * part, runs DirectedGraphLayout on it, and returns the laid-out nodes, each carrying its edit
 * part as data. fillGraph walks depth-first, following connections both as source and as target.
 * It creates one node per part, sized from its figure's bounds with 5-pixel padding.
 */
package com.cyderex.commons.mf.ui.graph;

import com.cyderex.commons.mf.ui.figures.FigureHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.draw2d.graph.NodeList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public class GraphHelper {

	private GraphHelper() {

	}

	public static final NodeList performLayout(GraphicalEditPart root) {

		DirectedGraph graph = new DirectedGraph();
		Set<EditPart> nodes = new HashSet<EditPart>();
		
		fillGraph(graph, root, null, null, nodes);
		new DirectedGraphLayout().visit(graph);
		return graph.nodes;
	}

	private static void fillGraph(DirectedGraph graph, GraphicalEditPart part,
			Node sourceNode, Node targetNode, Set<EditPart> visitedEditParts) {

		Node node = new Node(part);
		IFigure figure = part.getFigure();
		node.x = figure.getBounds().x;
		node.y = figure.getBounds().y;
		node.width = figure.getBounds().width;
		node.height = figure.getBounds().height;
		node.setPadding( FigureHelper.getUniformInsets(5) );

		graph.nodes.add(node);
		// Marking the part before recursing stops cycles and gives each part only one node.
		visitedEditParts.add(part);

		// Only the edge from the part that discovered this one is added, so connections to parts
		// already visited produce no edge, and the root gets none.
		if (sourceNode != null) {
			Edge edge = new Edge(sourceNode, node);
			graph.edges.add(edge);
		} else if (targetNode != null) {
			Edge edge = new Edge(node, targetNode);
			graph.edges.add(edge);
		}

		List<?> sourceConns = part.getSourceConnections();
		for (int i = 0; i < sourceConns.size(); i++) {
			ConnectionEditPart conn = (ConnectionEditPart) sourceConns.get(i);
			if (visitedEditParts.contains(conn.getTarget()))
				continue;
			fillGraph(graph, (GraphicalEditPart) conn.getTarget(), node, null, visitedEditParts);
		}
		List<?> targetConns = part.getTargetConnections();
		for (int i = 0; i < targetConns.size(); i++) {
			ConnectionEditPart conn = (ConnectionEditPart) targetConns.get(i);
			if (visitedEditParts.contains(conn.getSource()))
				continue;
			fillGraph(graph,  (GraphicalEditPart) conn.getSource(), null, node, visitedEditParts);
		}
	}
}
