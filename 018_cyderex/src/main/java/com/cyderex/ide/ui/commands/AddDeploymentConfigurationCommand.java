/*
 * Adds a deployment configuration to a web project as an undoable command. It creates the
 * configuration with an id and a numbered name and appends it. Undo deletes that same instance and
 * redo re-appends it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddDeploymentConfigurationCommand extends AbstractMFCommand {
	private IWebProject webProject;
	private IDeploymentConfiguration newConf;
	
	
	public AddDeploymentConfigurationCommand(IWebProject webProject) {
		super(webProject);
		this.webProject=webProject;
	}

	@Override
	public final void execute() {
		//create conf
		newConf = (IDeploymentConfiguration) createElement(IDeploymentConfiguration.class, getModelId());
		//set properties
		Pair<String,Integer> id=webProject.getIdProvider().getFirstFreeId(null, IDeploymentConfiguration.class, null,true);
		// The id provider comes from the project itself rather than from a root element, with no
		// scope; a second value of 1 gives the name Configuration 1.
		setAttribute(newConf, "id", id.first);
		setAttribute(newConf, "name", new StringBuilder("Configuration ").append(id.second).toString());
		//add conf
		addChild(newConf, webProject, null);
		
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newConf));
		
		directEdit(newConf);
	}
	
	@Override
	public final void undo() {
		//delete conf
		delete(newConf);
		
		endOperationSession();
		
		select(webProject);
	}

	@Override
	public final void redo() {
		//add conf
		addChild(newConf, webProject, null);
		
		endOperationSession();
		
		select(newConf);
	}

}
