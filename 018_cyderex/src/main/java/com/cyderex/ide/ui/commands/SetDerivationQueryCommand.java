/*
 * Replaces an attribute's derivation query and, when supplied, its type, content type and storage
 * type, as a single undoable model update. canExecute and execute share one comparison, made once,
 * between a snapshot of the attribute's current state and the requested Info, and nothing is
 * written unless they differ. execute stages every write on the root element's MFUpdater and
 * applies them with one update() call, keeping the returned redo and undo operation lists. undo
 * and redo replay those lists and end the operation session. Nothing is written when the requested
 * derivation query is null.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

/**
 * Command used to set the derivation query of an attribute
 * 
 */
public final class SetDerivationQueryCommand extends AbstractMFCommand {

	private IAttribute attr;
	private DerivationPropertyItem.Info value;
	/**
	 * Snapshot of the attribute built by compute; only used to decide whether the requested Info
	 * differs.
	 */
	private DerivationPropertyItem.Info oldValue;
	/**
	 * Set by the first canExecute or execute, so the snapshot and the changed flag are fixed from
	 * that moment on.
	 */
	private boolean computed;
	private boolean changed;
	/**
	 * Filled only when execute writes something; while it is null, undo and redo do nothing.
	 */
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;

	/**
	 * Build the command.
	 * 
	 * @param modelElem
	 * @param value
	 *            The value to set
	 * @param modelId
	 * @param viewer
	 *            EditPartViewer
	 */
	public SetDerivationQueryCommand(IAttribute modelElem, final DerivationPropertyItem.Info value, String modelId,
			EditPartViewer viewer) {
		super(modelElem);
		this.attr = modelElem;
		this.value = value;
		setEditPartViewer(viewer);
	}

	public boolean canExecute() {
		if (!computed) {
			compute();
		}
		return changed;
	}

	private final void compute() {
		oldValue = new DerivationPropertyItem.Info(attr);
		changed = !oldValue.equals(value);
		computed = true;
	}

	public void execute() {
		if (!computed) {
			compute();
		}
		if (changed) {
			String s = value.getDerivationQuery();
			if (s != null) {
				MFUpdater updater = attr.getRootElement().getModelUpdater();
				// A query that is blank once its prefix is stripped is written as null rather than
				// as a prefix-only string.
				if (StringUtils.isBlank(DataModelHelper.removeQueryPrefix(s))) {
					s = null;
				}
				updater.prepareToSetAttribute(attr, "derivationQuery", s);
				s = value.getType();
				if (s != null) {
					updater.prepareToSetAttribute(attr, "type", s);
					// Any new type is always written together with an empty subType.
					updater.prepareToSetAttribute(attr, "subType", "");
				}
				s = value.getContentType();
				if (s != null) {
					updater.prepareToSetAttribute(attr, "contentType", s);
				}
				s = value.getBlobStorageType();
				if (s != null) {
					updater.prepareToSetAttribute(attr, "storageType", s);
				}
				// update applies every staged write at once; first holds the operations to redo,
				// second those to undo.
				Pair<List<IMFOperation>, List<IMFOperation>> ops = updater.update();
				redoOperations = ops.first;
				undoOperations = ops.second;
				reveal(attr);
			}
		}
	}

	public void undo() {
		if (changed && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(attr);
		}
	}

	public void redo() {
		if (changed && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(attr);
		}
	}

}
