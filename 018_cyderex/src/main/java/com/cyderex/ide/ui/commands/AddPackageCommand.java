/*
 * Adds a package under a selected data model or package and makes the insertion undoable.
 * canExecute allows the command only for exactly one selected element of those two kinds. execute
 * creates and names the package and keeps the parent and the package in fields for undo and redo.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;

public final class AddPackageCommand extends SelectionCommand {

	private IPackage newPackage;
	private IMFElement parent;

	public AddPackageCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	public final boolean canExecute() {
		if (getSelection() != null && getSelection().size() == 1) {
			// This local shadows the field; the check here does not set state, and the field is
			// assigned only in execute.
			IMFElement parent = getSingleSelectedModel();
			if (parent instanceof IDataModel || parent instanceof IPackage) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void execute() {
		parent = getSingleSelectedModel();
		setRootElement(parent);

		newPackage = (IPackage) createElement(IPackage.class, getModelId());
		setLocation(newPackage, "gr:x", "gr:y");
		// An empty parent id becomes null before the lookup, so the id provider gets no scope
		// rather than an empty one. second gives the name, e.g. 4 gives "package4".
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(StringUtils.defaultIfEmpty(parent.valueOf("@id"), null),
						IPackage.class, null, true);
		setAttribute(newPackage, "id", id.first);
		setAttribute(newPackage, "name", "package" + id.second);
		addChild(newPackage, parent, null);

		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newPackage));
		directEdit(newPackage);
	}

	@Override
	public final void undo() {
		delete(newPackage);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		addChild(newPackage, parent, null);
		endOperationSession();
		select(newPackage);
	}
}
