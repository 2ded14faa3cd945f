/*
 * Undoable command that adds a subtype to a data model with a free id, a numbered default name and
 * the type float, then opens it for in-place editing. Undo deletes it, and redo re-attaches the
 * same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddSubTypeCommand extends AbstractMFCommand {

	private IDataModel dataModel;

	private ISubType newSubType;

	public AddSubTypeCommand(IDataModel dataModel) {
		super(dataModel);
		this.dataModel = dataModel;
	}

	@Override
	public final void execute() {
		newSubType = (ISubType) createElement(ISubType.class,
				getModelId());
		// id.second numbers the default name, so 4 gives subtype4.
		Pair<String, Integer> id = dataModel.getRootElement().getIdProvider()
				.getFirstFreeId(null, ISubType.class, null, true);
		setAttribute(newSubType, "id", id.first);
		setAttribute(newSubType, "name", "subtype" + id.second);
		setAttribute(newSubType, "type", "float");
		addChild(newSubType, dataModel, null);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE
						.getText(newSubType));
		directEdit(newSubType);
	}

	@Override
	public final void undo() {
		delete(newSubType);
		endOperationSession();
		select(newSubType);
	}

	@Override
	public final void redo() {
		addChild(newSubType, dataModel, null);
		endOperationSession();
		select(newSubType);
	}

}
