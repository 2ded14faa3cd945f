/*
 * Base for the layout formatters: performLayout runs doLayout only when canBeApplied accepts the
 * element. Subclasses turn model elements into Node and Edge objects through getNode and getEdge.
 * Both maps come from the caller and are shared by every formatter built on them, so a node moved
 * by one formatter is seen by the next.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.ui.IEditorPart;

abstract class AbstractElementFormatter {

	/**
	 * Orders elements by their name attribute, ignoring case.
	 */
	protected static final Comparator<IMFElement>	NAME_COMPARATOR	= new Comparator<IMFElement>() {
																		public int compare(IMFElement o1, IMFElement o2) {
																			return o1.valueOf("@name").compareToIgnoreCase(
																					o2.valueOf("@name"));
																		}
																	};

	private Map<IMFElement, Node>					nodeMap;
	private Map<IMFElement, Edge>					connectionMap;

	protected LinkProcessor							linkProcessor;

	public AbstractElementFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		this.nodeMap = nodeMap;
		this.connectionMap = connectionMap;

		this.linkProcessor = new LinkProcessor(this);
	}

	/**
	 * Any exception from canBeApplied or doLayout is caught and discarded, so the caller goes on
	 * with its remaining formatters.
	 */
	public void performLayout(IMFElement element) {
		try {
			if (canBeApplied(element)) {
				doLayout(element);
			}
		} catch (Exception e) {
		}
	}

	protected abstract void doLayout(IMFElement element);

	/**
	 * Returns the cached node, or builds one with the element's figure and caches it, so each
	 * element has a single node per map.
	 */
	public Node getNode(IMFElement element) {
		if (nodeMap.containsKey(element)) {
			return nodeMap.get(element);
		} else {
			Node node = new Node(element, getFigure(element));
			nodeMap.put(element, node);
			return node;
		}
	}

	public Edge getEdge(IMFElement element) {
		if (connectionMap.containsKey(element)) {
			return connectionMap.get(element);
		} else {
			IMFElement source = null;
			IMFElement target = null;

			// A generic link runs from its parent element to its target; a relationship runs from
			// its source entity to its target entity. End nodes are fetched or created before the
			// edge is.
			if (element instanceof IGenericLink) {
				source = element.getParentElement();
				target = ((IGenericLink) element).getTargetElement();
			} else if (element instanceof IRelationship) {
				source = ((IRelationship) element).getSourceEntity();
				target = ((IRelationship) element).getTargetEntity();
			}

			Edge edge = new Edge(getNode(source), getNode(target), element, getFigure(element));
			connectionMap.put(element, edge);
			return edge;
		}
	}

	/**
	 * Takes the first working editor of the element's root, so the element must have a registered
	 * graphical edit part there.
	 */
	protected IFigure getFigure(IMFElement element) {
		IEditorPart editor = MFUIPlugin.getDefault().getWorkingEditors(element.getRootElement())
				.iterator().next();
		EditPartViewer editPartViewer = editor.getAdapter(EditPartViewer.class);
		GraphicalEditPart editPart = (GraphicalEditPart) editPartViewer.getEditPartRegistry().get(element);
		return editPart.getFigure();
	}

	protected void removeNegativeCoordinates(Set<IMFElement> elements) {
		// Shifts all nodes so that no node lies at negative coordinates.
		int minX = 0, minY = 0;

		for (IMFElement element : elements) {
			Node node = getNode(element);
			// Node coordinates are centres, so left and top edges are x - width/2 and y -
			// height/2. Because the minimum starts at 0, nodes move only when some edge is
			// negative. For example, x=10 with width 40 gives -10, so every node gets +10 on x.
			minX = Math.min(minX, node.x - node.width / 2);
			minY = Math.min(minY, node.y - node.height / 2);
		}

		for (IMFElement element : elements) {
			if (minX < 0) {
				getNode(element).x += -minX;
			}
			if (minY < 0) {
				getNode(element).y += -minY;
			}
		}
	}

	protected static List<IGenericLink> getIncomingOperationLinks(IUnit unit) {
		List<IGenericLink> links = new ArrayList<IGenericLink>();
		links.addAll(unit.getIncomingKOLinkList());
		links.addAll(unit.getIncomingOKLinkList());
		return links;
	}

	/**
	 * Accepts every element except web models, module views and data models.
	 */
	public boolean canBeApplied(IMFElement element) {
		return (!(element instanceof IWebModel) &&
				!(element instanceof IModuleView) &&
				!(element instanceof IDataModel));
	}

}
