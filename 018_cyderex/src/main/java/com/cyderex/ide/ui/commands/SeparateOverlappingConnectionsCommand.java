/*
 * Gives each connection in a group of overlapping connections its own bendpoint, as one undoable
 * graph-editor command. Execute looks up the edit parts for each source and target pair and asks
 * WebMLConnectionHelper for a bendpoint for each connection. Each result becomes two attribute
 * operations: a redo one with the new value and an undo one with the old value. Undo and redo
 * replay those two lists, so execute must run first to fill them.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;

public final class SeparateOverlappingConnectionsCommand extends AbstractMFCommand {
	private Collection<IMFElement> overlappedConnections;
	/**
	 * Wrapped as unmodifiable in the constructor. Each key is a (source, target) element pair, and
	 * each value is the set of connections between that pair.
	 */
	private final Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map;
	private final MFUpdater updater;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;
	/**
	 * Set only when execute queued at least one operation; isDone reports it.
	 */
	private boolean done;

	public SeparateOverlappingConnectionsCommand(Map<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> map, MFGraphEditor graphEditor) {
		super("webml");
		redoOperations = new ArrayList<IMFOperation>();
		undoOperations = new ArrayList<IMFOperation>();
		done = false;
		this.map = Collections.unmodifiableMap(map);
		setEditPartViewer(graphEditor.getMFScrollingGraphicalViewer());
		setEditor(graphEditor);
		updater = graphEditor.getRootModelElement().getModelUpdater();
	}

	public boolean canExecute() {
		return map != null && !map.isEmpty();
	}

	public boolean isDone() {
		return done;
	}

	public void execute() {
		if (updater != null) {
			IMFRootElement rootElement = getEditor().getRootModelElement();
			Map editPartRegistry = getEditPartViewer().getEditPartRegistry();

			for (Map.Entry<UnmodifiablePair<IMFElement, IMFElement>, Set<IMFElement>> entry: map.entrySet()) {
				try {
					UnmodifiablePair<IMFElement, IMFElement> key = entry.getKey();
					GraphicalEditPart graphicalSource = (GraphicalEditPart) editPartRegistry.get(key.first);
					GraphicalEditPart graphicalTarget = (GraphicalEditPart) editPartRegistry.get(key.second);
					// Collects the comma-joined bendpoints already chosen for this pair and is
					// handed to every computeBendpoint call for the same pair.
					Set<String> newBendpoints = new HashSet<String>();
					for (IMFElement conn : entry.getValue()) {
						int[] bendpointValues = WebMLConnectionHelper.computeBendpoint(graphicalSource, graphicalTarget, newBendpoints);
						// A null result leaves that connection untouched and queues no operations
						// for it.
						if (bendpointValues != null) {
							String oldValue = conn.valueOf("@gr:bendpoints");
							// Joins the coordinates with commas, so {120, 80} is stored as
							// "120,80".
							String newValue = StringUtils.join(ArrayUtils.toObject(bendpointValues), ",");
							newBendpoints.add(newValue);
							redoOperations.add(new SetAttributeMFOperation(conn, "gr:bendpoints", newValue, rootElement));
							undoOperations.add(new SetAttributeMFOperation(conn, "gr:bendpoints", oldValue, rootElement));
						}
					}
				} catch (Throwable exception) {
					WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
				}
			}
		}
		// The operations run only when at least one was queued; otherwise done stays false and
		// nothing changes.
		if (!redoOperations.isEmpty()) {
			done = true;
			executeOperations(redoOperations);
			endOperationSession();
			reveal();
		}
	}

	public void undo() {
		if (undoOperations != null && !undoOperations.isEmpty()) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal();
		}
	}

	public void redo() {
		if (redoOperations != null && !redoOperations.isEmpty()) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal();
		}
	}

	/**
	 * Reveals each element in overlappedConnections, and does nothing while that field is null.
	 */
	private void reveal() {
		if (overlappedConnections == null) {
			return;
		}

		for (IMFElement elem : overlappedConnections)
			reveal(elem);
	}

}
