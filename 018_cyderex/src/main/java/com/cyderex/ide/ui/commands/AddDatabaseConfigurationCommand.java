/*
 * Adds a database configuration under a deployment configuration as an undoable command. It
 * appends a configuration created with a scoped id and a numbered name. Undo deletes it and redo
 * re-appends the same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddDatabaseConfigurationCommand extends AbstractMFCommand {
	private IDeploymentConfiguration parentConf;
	private IDatabaseConfiguration newConf;
	
	
	public AddDatabaseConfigurationCommand(IDeploymentConfiguration parentConf) {
		super(parentConf);
		this.parentConf=parentConf;
	}

	@Override
	public final void execute() {
		//create conf
		newConf = (IDatabaseConfiguration) createElement(IDatabaseConfiguration.class, getModelId());
		//set properties
		Pair<String,Integer> id=parentConf.getRootElement().getIdProvider().getFirstFreeId(parentConf.valueOf("@id"), IDatabaseConfiguration.class, null,true);
		// Ids are scoped to the parent configuration's id; a second value of 2 gives the name DB
		// Configuration 2, with the space the builder adds.
		setAttribute(newConf, "id", id.first);
		setAttribute(newConf, "name", new StringBuilder("DB Configuration ").append(id.second).toString());

		//add conf
		addChild(newConf, parentConf, null);
		
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newConf));
		
		directEdit(newConf);
	}
	
	@Override
	public final void undo() {
		//delete conf
		delete(newConf);
		
		endOperationSession();
		
		select(parentConf);
	}

	@Override
	public final void redo() {
		//add conf
		addChild(newConf, parentConf, null);
		
		endOperationSession();
		
		select(newConf);
	}

}
