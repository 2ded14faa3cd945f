/*
 * Finds connections that overlap in a diagram and hands them to
 * SeparateOverlappingConnectionsCommand. Selected relationships, generalizations, links and nodes
 * are reduced to a set of endpoint nodes, and every connection touching those nodes is collected.
 * The connections are grouped by unordered endpoint pair, and pairs with a single connection are
 * dropped. filter then keeps, per pair, only connections that share their bendpoints with another.
 * The command runs on the part's command stack under a busy indicator.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.commands.SeparateOverlappingConnectionsCommand;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPart;

public class SeparateOverlappingConnectionsAction extends LazySelectionAction {

	public SeparateOverlappingConnectionsAction(IWorkbenchPart part) {
		super(part);
	}

	protected boolean calculateEnabled() {
		List<IMFElement> sel = SelectionHelper.getModelElements(getSelection(), false);
		if (sel == null || sel.isEmpty()) {
			return false;
		}
		// More than 100 selected elements enables the action without scanning connections, so run
		// may still find nothing to separate.
		if (sel.size() > 100) {
			return true;
		}
		Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> connections = getConnections(sel);
		if (connections == null || connections.isEmpty()) {
			return false;
		}
		return true;
	}

	public void run() {
		// Any exception from _run is logged under the UI plugin id instead of propagating to the
		// caller.
		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					_run();
				} catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}
		});
	}

	/**
	 * Returns false when no overlapping connections remain after filtering. Otherwise it returns
	 * whether the command reports itself done after execution.
	 */
	public boolean _run() {
		List<IMFElement> sel = SelectionHelper.getModelElements(getSelection(), false);
		Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map = filter(getConnections(sel));
		if (map == null || map.isEmpty()) {
			return false;
		}
		SeparateOverlappingConnectionsCommand cmd = new SeparateOverlappingConnectionsCommand(map,
				(MFGraphEditor) getWorkbenchPart());
		cmd.setLabel(getText());
		if (getWorkbenchPart() instanceof MFGraphEditor) {
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		}
		// Executing through the part's command stack puts the change on that stack's undo history.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
		return cmd.isDone();
	}

	/**
	 * A role is replaced by its relationship. A relationship adds both entities, a generalization
	 * adds its super entity and its parent, and a link adds its target and its parent. Any other
	 * element is itself a node.
	 */
	private Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> getConnections(List<IMFElement> sel) {
		if (sel == null || sel.isEmpty()) {
			return null;
		}
		Set<IMFElement> nodes = new HashSet<IMFElement>();
		for (IMFElement elem : sel) {
			if (elem instanceof IRelationshipRole) {
				elem = elem.getParentElement();
			}
			if (elem instanceof IRelationship) {
				IRelationship rel = (IRelationship) elem;
				nodes.add(rel.getSourceEntity());
				nodes.add(rel.getTargetEntity());
			} else if (elem instanceof IGeneralization) {
				IGeneralization gen = (IGeneralization) elem;
				nodes.add(gen.getSuperEntity());
				nodes.add(gen.getParentElement());
			} else if (elem instanceof IGenericLink) {
				IGenericLink link = (IGenericLink) elem;
				nodes.add(link.getTargetElement());
				nodes.add(link.getParentElement());
			} else {
				nodes.add(elem);
			}
		}
		// Endpoints can be null, so null is dropped before nodes are queried.
		nodes.remove(null);
		Set<IRelationship> relationships = new HashSet<IRelationship>();
		Set<IGeneralization> generalizations = new HashSet<IGeneralization>();
		Set<IMFElement> links = new HashSet<IMFElement>();
		// Entities contribute their relationships, incoming generalizations and their own
		// generalization. Other nodes contribute incoming links plus their Link, OKLink and KOLink
		// children.
		for (IMFElement node : nodes) {
			if (node instanceof IEntity) {
				relationships.addAll(((IEntity) node).getIncomingRelationshipList());
				relationships.addAll(((IEntity) node).getOutgoingRelationshipList());
				generalizations.addAll(((IEntity) node).getIncomingGeneralizationList());
				generalizations.add(((IEntity) node).getGeneralization());
			} else {
				links.addAll(WebModelHelper.getIncomingLinks(node, true, true, true));
				links.addAll(node.selectElements("Link"));
				links.addAll(node.selectElements("OKLink"));
				links.addAll(node.selectElements("KOLink"));
			}
		}
		relationships.remove(null);
		generalizations.remove(null);
		links.remove(null);
		Map<UnmodifiablePair<IMFElement, IMFElement>, Integer> sizes = new HashMap<UnmodifiablePair<IMFElement, IMFElement>, Integer>();
		Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map = new HashMap<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>>();
		for (IRelationship conn : relationships) {
			IMFElement srcElem = conn.getSourceEntity();
			IMFElement tgxElem = conn.getTargetEntity();
			if (srcElem != null && tgxElem != null) {
				fillMap(srcElem, tgxElem, conn, map, sizes);
			}
		}
		for (IGeneralization conn : generalizations) {
			IMFElement srcElem = conn.getSuperEntity();
			IMFElement tgxElem = conn.getParentElement();
			if (srcElem != null && tgxElem != null) {
				fillMap(srcElem, tgxElem, conn, map, sizes);
			}
		}
		for (IMFElement conn : links) {
			IMFElement srcElem = ((IGenericLink) conn).getParentElement();
			IMFElement tgxElem = ((IGenericLink) conn).getTargetElement();
			if (srcElem != null && tgxElem != null) {
				fillMap(srcElem, tgxElem, conn, map, sizes);
			}
		}
		// Only pairs joined by two or more connections remain. For example, two relationships
		// between entities A and B keep key (A,B), while a single link between two pages removes
		// that key.
		for (Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Integer> entry : sizes.entrySet()) {
			UnmodifiablePair<IMFElement, IMFElement> key = entry.getKey();
			Integer value = entry.getValue();
			if (value != null && value > 1) {
				continue;
			}
			map.remove(key);
		}
		return map;
	}

	private static void fillMap(IMFElement srcElem, IMFElement tgxElem, IMFElement conn,
			Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map,
			Map<UnmodifiablePair<IMFElement, IMFElement>, Integer> sizes) {

		String srcId = srcElem.valueOf("@id");
		String tgxId = tgxElem.valueOf("@id");
		if (srcId.compareTo(tgxId) > 0) {
			IMFElement tempElem = srcElem;
			srcElem = tgxElem;
			tgxElem = tempElem;
		}
		UnmodifiablePair<IMFElement, IMFElement> key = new UnmodifiablePair<IMFElement, IMFElement>(srcElem, tgxElem);
		Set<IMFElement> conns = map.get(key);
		if (conns == null) {
			conns = new HashSet<IMFElement>();
			map.put(key, conns);
		}
		conns.add(conn);
		sizes.put(key, conns.size());
	}

	private Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> filter(
			Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map) {

		if (map == null || map.isEmpty()) {
			return map;
		}
		// Iterating over a copy of the entry set lets map.remove run inside the loop without
		// disturbing the iteration.
		for (Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> entry : new HashSet<Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>>>(
				map.entrySet())) {
			Map<String, Set<IMFElement>> connsByBendpoints = new HashMap<String, Set<IMFElement>>();
			Set<IMFElement> conns = entry.getValue();
			for (IMFElement conn : conns) {
				String bendpoints = conn.valueOf("@gr:bendpoints");
				Set<IMFElement> set = connsByBendpoints.get(bendpoints);
				if (set == null) {
					set = new HashSet<IMFElement>();
					connsByBendpoints.put(bendpoints, set);
				}
				set.add(conn);
			}
			// One connection per bendpoint group is removed from the pair's set, and the map's own
			// set is changed in place. Example: three connections between A and B, two with
			// bendpoints X and one with Y. One X connection and the Y connection are removed,
			// leaving one X connection to separate. A pair whose set empties is removed.
			for (Set<IMFElement> set : connsByBendpoints.values()) {
				if (set.isEmpty()) {
					continue;
				}
				IMFElement aConn = set.iterator().next();
				conns.remove(aConn);
				if (conns.isEmpty()) {
					map.remove(entry.getKey());
				}
			}
		}
		return map;
	}
}
