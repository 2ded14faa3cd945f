/*
 * Adds a hybrid module under the single selected element as an undoable command. The module is
 * placed at the drop location and gets a free id, a numbered name and an empty operation units
 * container.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddHybridModuleCommand extends
		AbstractAddModulePackageChildCommand {

	private IMFElement parent;

	private IHybridModule newHybridModule;

	public AddHybridModuleCommand(String modelId) {
		super(modelId);
	}

	public final void execute() {
		// Kept so that undo can reselect it and redo can reattach the module to it.
		parent = getSingleSelectedModel();
		setRootElement(parent);

		newHybridModule = (IHybridModule) createElement(IHybridModule.class,
				getModelId());
		setLocation(newHybridModule, "gr:x", "gr:y");
		// The id and counter come from the id provider, scoped by the parent's id.
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), IHybridModule.class,
						null, true);

		setAttribute(newHybridModule, "id", id.first);
		// A counter of 2 gives the name "Hybrid Module 2".
		setAttribute(newHybridModule, "name", "Hybrid Module "
				+ id.second);
		addChild(newHybridModule, parent, null);
		// Each new hybrid module starts with an empty IOperationUnits child.
		addChild(createElement(IOperationUnits.class, getModelId()),
				newHybridModule, null);
		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newHybridModule));
		directEdit(newHybridModule);
	}

	public final void undo() {
		delete(newHybridModule);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		addChild(newHybridModule, parent, null);
		endOperationSession();
		select(newHybridModule);
	}
}
