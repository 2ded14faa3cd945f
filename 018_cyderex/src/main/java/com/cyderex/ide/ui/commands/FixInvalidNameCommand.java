/*
 * Renames an attribute to its old name plus a numeric suffix that does not clash,
 * case-insensitively, with any other attribute in its entity's inheritance hierarchy, with undo
 * and redo support. Execute computes the name once and applies it through the root element's model
 * updater. It keeps the redo and undo operation lists the updater returns, and undo and redo
 * replay them, optionally under an SWT busy cursor.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.generator.helpers.DataModelUtils;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public final class FixInvalidNameCommand extends AbstractMFCommand {
	private IMFElement modelElem;

	private String newName;

	private String oldName;

	private List undoOperations;

	private List redoOperations;

	private boolean showBusyIndicator;

	public FixInvalidNameCommand(IMFElement modelElem, final String modelId,
			EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		this.oldName = this.modelElem.valueOf("@name");
		setEditPartViewer(viewer);
	}

	@Override
    public boolean canExecute() {
		return true;
	}
	
	
	@Override
	public void execute() {
		if (showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalExecute();
				}
			});
		} else {
			internalExecute();
		}
	}

	private void internalExecute() {
		if (newName == null) {
			compute();
		}
		// Because compute always appends a suffix, this check passes whenever compute ran; the
		// update is still skipped when no root element exists.
		if (!newName.equals(oldName)) {
			if (modelElem.getRootElement() != null) {
				MFUpdater updater = modelElem.getRootElement().getModelUpdater();
				updater.prepareToSetAttribute(modelElem, "name", newName);				
				Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
				// first is the redo list and second the undo list; both stay null without a root
				// element, which makes undo and redo no-ops.
				redoOperations = undoRedoOperations.first;
				undoOperations = undoRedoOperations.second;
			}
			if (redoOperations != null) {
				reveal(modelElem);
			}
		}
	}

	private void compute() {
		newName = oldName;
		Set<String> usedNames = new HashSet<String>();
		// Requires the element's parent to be an entity; the cast fails otherwise.
		IEntity entity = (IEntity) modelElem.getParentElement();
		Set<IEntity> hierarchyEntities = new HashSet<IEntity>();
		hierarchyEntities.addAll(DataModelHelper.getAncestorEntitiesAndSelf(entity));
		hierarchyEntities.addAll(DataModelHelper.getSubEntitiesAndSelf(entity));
		// Only attributes are collected, not relationship roles. Each name is lower-cased after
		// toValidFieldName, so names differing only in case clash.
		for (IEntity hierarchyEntity: hierarchyEntities) {
			for (IAttribute attr: hierarchyEntity.getAttributeList()) {
				if (attr != modelElem) {
					usedNames.add(DataModelUtils.toValidFieldName(attr.valueOf("@name")).toLowerCase());
				}
			}
		}
		// A suffix is always appended, even when the old name itself is free, and numbering starts
		// at 1: old name "x" becomes "x_1", or "x_2" if "x_1" already maps to a used name.
		int index = 0;
		String tempName;
		do {
			index++;
			tempName = oldName + "_" + index;
		} while (usedNames.contains(DataModelUtils.toValidFieldName(tempName).toLowerCase()));
		newName = tempName;
	} 

	@Override
	public void undo() {
		if (showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalUndo();
				}
			});
		} else {
			internalUndo();
		}
	}

	private void internalUndo() {
		if (!newName.equals(oldName) && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}


	@Override
	public void redo() {
		if (showBusyIndicator) {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalRedo();
				}
			});
		} else {
			internalRedo();
		}
	}

	private void internalRedo() {
		if (!newName.equals(oldName) && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}
	
	public void setShowBusyIndicator(boolean showBusyIndicator) {
		this.showBusyIndicator = showBusyIndicator;
	}
}
