/*
 * Sets several attributes of one model element in a single undoable command. Each map entry
 * becomes an Info holding the attribute name and the new value. compute reads the current values
 * once and decides whether anything differs, and canExecute and execute share that cached result.
 * Execute stages every attribute on the model updater, unchanged ones included, and keeps the
 * returned undo and redo lists for undo and redo to replay.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetAttributesCommand extends AbstractMFCommand {
	private IMFElement modelElem;
	private boolean computed;
	private boolean changed;
	private List undoOperations;
	private List redoOperations;
	private List<Info> infos;
	/**
	 * Per-attribute record. Null and empty new values are both stored as "", and compute fills in
	 * oldValue.
	 */
	private static class Info {
		public final String attrName;
		public final String newValue;
		public String oldValue;
		public Info(String attrName, String newValue) {
			this.attrName = attrName;
			this.newValue = StringUtils.defaultIfEmpty(newValue, "");
		}
		public boolean changed() {
			// A missing old value counts as empty, so setting "" on an absent attribute is not a
			// change.
			return !newValue.equals(StringUtils.defaultIfEmpty(oldValue, ""));
		}
	}
	
	public SetAttributesCommand(IMFElement modelElem, Map<String, String> valueMap, String modelId, EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		infos = new ArrayList<Info>();
		if (valueMap != null && !valueMap.isEmpty()) {
			for (Iterator<String> iter = valueMap.keySet().iterator(); iter.hasNext();) {
				String attrName = iter.next();
				String newValue = valueMap.get(attrName);
				infos.add(new Info(attrName, newValue));
			}
		}
		
		setEditPartViewer(viewer);
	}

	public boolean canExecute() {
		// compute runs only once; later calls reuse its result even if the element has changed
		// since.
		if(!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		changed = false;
		for (Iterator<Info> iter = infos.iterator(); iter.hasNext();) {
			Info info = iter.next();
			info.oldValue = modelElem.valueOf('@' + info.attrName);
			changed |= info.changed();
		}
		computed = true;
	}

	public void execute() {
		if(!computed) {
			compute();
		}
		if(changed) {
			if (modelElem.getRootElement() != null) {
				MFUpdater updater = modelElem.getRootElement().getModelUpdater();
				for (Iterator<Info> iter = infos.iterator(); iter.hasNext();) {
					Info info = iter.next();
					// An empty value is passed to the updater as null rather than "".
					String newValue = StringUtils.defaultIfEmpty(info.newValue, null);
					updater.prepareToSetAttribute(modelElem, info.attrName, newValue);
				}
				Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
				redoOperations = (List) undoRedoOperations.first;
				undoOperations = (List) undoRedoOperations.second;
			}
			
			if (redoOperations != null) {
				reveal(modelElem);
			}
		}
	}

	public void undo() {
		// Without a change, no operations were built, so both undo and redo do nothing.
		if(changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}

	public void redo() {
		if(changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}
}
