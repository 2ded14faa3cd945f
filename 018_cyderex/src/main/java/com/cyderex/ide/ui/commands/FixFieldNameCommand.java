/*
 * Renames an attribute or relationship role so its field name no longer clashes with another field
 * in its entity's inheritance hierarchy, and records the model changes so they can be undone and
 * redone. The first execute computes the new name once and applies it through the root element's
 * model updater. The updater returns redo and undo operation lists, which are kept in fields and
 * replayed by redo and undo. Each public entry point runs its work under an SWT busy cursor when
 * setShowBusyIndicator(true) was called before it.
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
import com.cyderex.ide.model.IRelationshipRole;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public final class FixFieldNameCommand extends AbstractMFCommand {
	private IMFElement modelElem;

	private String newName;

	private String oldName;

	/**
	 * Filled from the updater's result on execute; stays null when the element has no root
	 * element, in which case undo and redo do nothing.
	 */
	private List undoOperations;

	private List redoOperations;

	/**
	 * Defaults to false, so work runs directly unless the setter is called first.
	 */
	private boolean showBusyIndicator;

	public FixFieldNameCommand(IMFElement modelElem, final String modelId,
			EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		// Captured at construction, so the command compares against and restores the name the
		// element had when the command was created.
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
		// The name is computed only on the first execute; later executes reuse it instead of
		// recomputing against a model that already holds the new name.
		if (newName == null) {
			compute();
		}
		// When no clash was found the new name equals the old one, and the command does nothing on
		// execute, undo or redo.
		if (!newName.equals(oldName)) {
			if (modelElem.getRootElement() != null) {
				MFUpdater updater = modelElem.getRootElement().getModelUpdater();
				updater.prepareToSetAttribute(modelElem, "name", newName);
				// The updater returns the redo operations as first and the undo operations as
				// second.
				Pair<List<IMFOperation>, List<IMFOperation>> undoRedoOperations = updater.update();
				redoOperations = undoRedoOperations.first;
				undoOperations = undoRedoOperations.second;
			}
			if (redoOperations != null) {
				reveal(modelElem);
			}
		}
	}

	private void compute() {
		// Defaults to the old name so that an element with no owning entity is left unchanged.
		newName = oldName;
		IEntity entity = null;
		if (modelElem instanceof IAttribute) {
			entity = (IEntity) modelElem.getParentElement();
		} else if (modelElem instanceof IRelationshipRole) {
			entity = DataModelHelper.getSourceEntity((IRelationshipRole) modelElem);
		}
		if (entity == null) {
			return;
		}
		newName = computeValidNewName(oldName, entity, modelElem);
	}

	/**
	 * Variant for a name that belongs to no existing element, so no element is excluded from the
	 * used names.
	 */
	public static final String computeValidNewName(String oldName, final IEntity entity) { 
		return computeValidNewName(oldName, entity, null);
	}

	private static final String computeValidNewName(String oldName, final IEntity entity, final IMFElement modelElem) { 
		String newName = oldName;
		// Names are compared after toValidFieldName, so two raw names that map to the same field
		// name count as a clash.
		Set<String> usedNames = new HashSet<String>();
		Set<IEntity> hierarchyEntities = new HashSet<IEntity>();
		// Both ancestors and sub-entities are gathered, so a field also clashes with inherited
		// fields and with fields of subclasses; the set keeps each entity once even if both calls
		// return it.
		hierarchyEntities.addAll(DataModelHelper.getAncestorEntitiesAndSelf(entity));
		hierarchyEntities.addAll(DataModelHelper.getSubEntitiesAndSelf(entity));
		for (IEntity hierarchyEntity: hierarchyEntities) {
			for (IAttribute attr: hierarchyEntity.getAttributeList()) {
				// The element being fixed is skipped by identity, so its own current name is not
				// treated as taken.
				if (attr != modelElem) {
					usedNames.add(DataModelUtils.toValidFieldName(attr.valueOf("@name")));
				}
			}
			for (IRelationshipRole role: DataModelHelper.getDirectOutgoingRelationshipRoles(hierarchyEntity)) {
				if (role != modelElem) {
					usedNames.add(DataModelUtils.toValidFieldName(role.valueOf("@name")));
				}
			}
		}
		// Suffixes start at 2: if "code" is taken, index goes 1 to 2 giving "code_2", then
		// "code_3" and so on until a free name is found; an old name that is not taken is returned
		// unchanged.
		if (usedNames.contains(DataModelUtils.toValidFieldName(oldName))) {
			int index = 1;
			String tempName;
			do {
				index++;
				tempName = oldName + "_" + index;
			} while (usedNames.contains(DataModelUtils.toValidFieldName(tempName)));
			newName = tempName;
		}
		return newName;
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
		// Replays the recorded undo operations and ends the operation session; nothing happens
		// when the rename was a no-op or no operations were recorded.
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
