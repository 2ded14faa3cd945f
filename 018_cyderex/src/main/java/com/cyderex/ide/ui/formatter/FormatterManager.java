/*
 * Entry point for automatic layout: processElements builds one manager whose formatters share a
 * node map and a connection map. It runs every formatter over each given element, then writes the
 * resulting node positions and bendpoints back as attribute changes. Each change is applied at
 * once and paired with an undo operation that holds the old value, and all pairs go into one
 * composite command. The maps are cleared after each element, so every element is laid out from
 * freshly built nodes and edges.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.CompositeCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.DefaultEditDomain;

public final class FormatterManager {

	private Map<IMFElement, Node>			nodeMap			= new HashMap<IMFElement, Node>();
	private Map<IMFElement, Edge>		connectionMap	= new HashMap<IMFElement, Edge>();

	/**
	 * Formatters run in this order on each pass, and later ones see the positions left by earlier
	 * ones.
	 */
	private List<AbstractElementFormatter>	formatters		= new ArrayList<AbstractElementFormatter>();

	private FormatterManager() {
		formatters.add(new ModuleViewFormatter(nodeMap, connectionMap));
		formatters.add(new ServiceViewFormatter(nodeMap, connectionMap));
		formatters.add(new PageFormatter(nodeMap, connectionMap));
		formatters.add(new OperationUnitsFormatter(nodeMap, connectionMap));
		formatters.add(new LinkFormatter(nodeMap, connectionMap));
		formatters.add(new DataModelFormatter(nodeMap, connectionMap));
	}

	/**
	 * The whole list runs twice, so the second pass starts from the positions set by the first.
	 */
	private void processElement(IMFElement element) {
		for (Iterator<AbstractElementFormatter> iterator = formatters.iterator(); iterator.hasNext();) {
			AbstractElementFormatter formatter = iterator.next();
			formatter.performLayout(element);
		}
		
		for (Iterator<AbstractElementFormatter> iterator = formatters.iterator(); iterator.hasNext();) {
			AbstractElementFormatter formatter = iterator.next();
			formatter.performLayout(element);
		}
	}

	private void reset() {
		nodeMap.clear();
		connectionMap.clear();
	}

	/**
	 * Requires a non-empty collection, because the first element supplies the root for the command
	 * and the edit domain.
	 */
	public static void processElements(Collection<IMFElement> elements) {
		FormatterManager mf = new FormatterManager();
		List<IMFOperation> redoOps = new ArrayList<IMFOperation>();
		List<IMFOperation> undoOps = new ArrayList<IMFOperation>();
		IMFElement first = elements.iterator().next();

		for (Iterator<IMFElement> iterator = elements.iterator(); iterator.hasNext();) {
			IMFElement element = iterator.next();

			mf.processElement(element);

			// Every node and edge cached while processing this element is written, including nodes
			// created only as the ends of an edge.
			for (Iterator<IMFElement> iterator2 = mf.nodeMap.keySet().iterator(); iterator2.hasNext();) {
				IMFElement elem = iterator2.next();
				Node node = mf.nodeMap.get(elem);

				setCoordinates(elem, node, redoOps, undoOps);
			}

			for (Iterator<Map.Entry<IMFElement, Edge>> iterator2 = mf.connectionMap.entrySet().iterator(); iterator2
					.hasNext();) {
				Map.Entry<IMFElement, Edge> entry = iterator2.next();

				setBendPoints(entry.getKey(), entry.getValue(), redoOps, undoOps);
			}

			mf.reset();
		}

		CompositeCommand cmd = new CompositeCommand(first.getRootElement());
		cmd.addRedoOperations(redoOps);
		cmd.addUndoOperations(undoOps);

		// Without an edit domain the changes stay applied, but no undoable command is recorded.
		DefaultEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(first);
		if (editDomain != null) {
			editDomain.getCommandStack().execute(cmd);
		}
	}

	private static void setCoordinates(IMFElement element, Node node, List<IMFOperation> redoOps,
			List<IMFOperation> undoOps) {
		IMFRootElement root = element.getRootElement();

		// Nodes hold centres while gr:x and gr:y hold the top-left corner; for example, x=120 with
		// width 40 is stored as 100. Each attribute is written only when its text differs.
		int x = node.x - node.width / 2;
		int y = node.y - node.height / 2;

		String oldXValue = element.valueOf("@gr:x");
		if (!oldXValue.equals(Integer.toString(x))) {
			SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, "gr:x", Integer.toString(x),
					root);
			SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, "gr:x", oldXValue, root);
			redoOps.add(redoSetAttr);
			undoOps.add(undoSetAttr);

			redoSetAttr.execute();
		}
		String oldYValue = element.valueOf("@gr:y");
		if (!oldYValue.equals(Integer.toString(y))) {
			SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, "gr:y", Integer.toString(y),
					root);
			SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, "gr:y", oldYValue, root);
			redoOps.add(redoSetAttr);
			undoOps.add(undoSetAttr);

			redoSetAttr.execute();
		}
	}

	private static void setBendPoints(IMFElement element, Edge edge, List<IMFOperation> redoOps,
			List<IMFOperation> undoOps) {
		IMFRootElement root = element.getRootElement();

		List<Edge.Bendpoint> bendpoints = edge.getBendpoints();

		String oldValue = element.valueOf("@gr:bendpoints");
		String newValue = null;

		// With no bendpoints the new value is null. Unlike coordinates, this attribute is written
		// even when it is unchanged.
		if (bendpoints != null && !bendpoints.isEmpty()) {
			List<String> values = new ArrayList<String>();

			for (Iterator<Edge.Bendpoint> iterator = bendpoints.iterator(); iterator.hasNext();) {
				Edge.Bendpoint bendpoint = iterator.next();
				values.add(bendpoint.toString());
			}
			newValue = StringUtils.join(values, ";");
		}

		SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, "gr:bendpoints", newValue, root);
		SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, "gr:bendpoints", oldValue, root);
		redoOps.add(redoSetAttr);
		undoOps.add(undoSetAttr);

		redoSetAttr.execute();
	}

}
