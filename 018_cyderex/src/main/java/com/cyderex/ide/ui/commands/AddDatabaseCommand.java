/*
 * Adds a database to a data model as an undoable command. Execute creates it with an id and a
 * numbered name and appends it. Undo deletes it and reselects the data model, and redo re-appends
 * the same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddDatabaseCommand extends AbstractMFCommand {
	private IDataModel dataModel;
	private IDatabase newDb;
	
	public AddDatabaseCommand(IDataModel dataModel) {
		super(dataModel);
		this.dataModel=dataModel;
	}

	@Override
	public final void execute() {
		//create database
		newDb = (IDatabase) createElement(IDatabase.class, getModelId());
		//set properties
		Pair<String,Integer> id=dataModel.getRootElement().getIdProvider().getFirstFreeId(null, IDatabase.class, null,true);
		// The id is requested with a null scope; a second value of 1 gives the name Database1.
		setAttribute(newDb, "id", id.first);
		setAttribute(newDb, "name", new StringBuilder("Database").append(id.second).toString());
		//add database
		addChild(newDb, dataModel, null);
		
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newDb));
		
		directEdit(newDb);
	}
	
	@Override
	public final void undo() {
		//delete database
		delete(newDb);
		
		endOperationSession();
		
		select(dataModel);
	}

	@Override
	public final void redo() {
		//add database
		addChild(newDb, dataModel, null);
		
		endOperationSession();
		
		select(newDb);
	}

}
