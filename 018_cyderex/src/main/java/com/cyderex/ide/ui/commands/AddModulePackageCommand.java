/*
 * Creates a module package under the selected element, with a free id, a default name numbered
 * from that id, a gr:x/gr:y location, and direct editing opened on it; undo deletes it and
 * reselects the parent, redo re-adds the same package and selects it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddModulePackageCommand extends AbstractAddModulePackageChildCommand {

	private IMFElement parent;
	private IModulePackage newModulePackage;

	public AddModulePackageCommand(String modelId) {
		super(modelId);
	}

	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newModulePackage = (IModulePackage) createElement(IModulePackage.class, getModelId());
		setLocation(newModulePackage, "gr:x", "gr:y");
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), IModulePackage.class, null, true);
		setAttribute(newModulePackage, "id", id.first);
		setAttribute(newModulePackage, "name", "Module Package " + id.second);
		addChild(newModulePackage, parent, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newModulePackage));
		directEdit(newModulePackage);
	}

	public final void undo() {
		delete(newModulePackage);
		endOperationSession();
		select(parent);
	}

	/**
	 * Re-adds the package object made by execute instead of building a new one, so no new id is
	 * drawn.
	 */
	public final void redo() {
		addChild(newModulePackage, parent, null);
		endOperationSession();
		select(newModulePackage);
	}
}
