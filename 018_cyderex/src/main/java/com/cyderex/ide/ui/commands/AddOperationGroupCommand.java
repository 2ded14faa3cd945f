/*
 * Adds a transactional operation group inside a selected area, site view, port, job, operation
 * module or hybrid module. canExecute gates the selection; execute builds the group at its
 * gr:x/gr:y location with a free id, a numbered name and an empty operation-units container, then
 * opens direct editing; undo removes it and reselects the parent, redo re-adds the same group and
 * selects it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddOperationGroupCommand extends SelectionCommand {

	private IOperationGroup newOperationGroup;
	private IMFElement parent;

	public AddOperationGroupCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean canExecute() {
		// Needs exactly one selected element of an allowed type, and is disabled whenever a module
		// view is the root model, whatever is selected.
		if (getSelection() != null && getSelection().size() == 1) {
			IMFElement model = getSingleSelectedModel();
			if (!(model instanceof IArea || model instanceof ISiteView || model instanceof IPort || model instanceof IJob  || model instanceof IOperationModule || model instanceof IHybridModule)) {
				return false;
			}
			
			if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
				return false;
			}
			
			return true;
		}
		return false;
	}

	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newOperationGroup = (IOperationGroup) createElement(IOperationGroup.class, getModelId());
		setLocation(newOperationGroup, "gr:x", "gr:y");
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), IOperationGroup.class, null, true);
		setAttribute(newOperationGroup, "id", id.first);
		setAttribute(newOperationGroup, "name", "Operation Group " + id.second);
		// New groups start with transaction set to "true"; the attribute is written as a string
		// like the other model attributes.
		setAttribute(newOperationGroup, "transaction", "true");
		addChild(newOperationGroup, parent, null);
		// The group gets its own operation-units child, added after the group is attached to its
		// parent.
		addChild(createElement(IOperationUnits.class, getModelId()), newOperationGroup, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newOperationGroup));
		directEdit(newOperationGroup);
	}

	public final void undo() {
		delete(newOperationGroup);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		addChild(newOperationGroup, parent, null);
		endOperationSession();
		select(newOperationGroup);
	}
}
