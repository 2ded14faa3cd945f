/*
 * Adds a context parameter to a web model as an undoable command. It appends a new string-typed
 * parameter with a numbered name, and redo reuses that same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddContextParameterCommand extends AbstractMFCommand {
	private IWebModel webModel;
	private IContextParameter newParam;
	private IMFElement selectedElement;
		
	public AddContextParameterCommand(IWebModel webModel, IMFElement selectedElement) {
		super(webModel);
		this.webModel=webModel;		
		this.selectedElement=selectedElement;
	}

	@Override
	public final void execute() {
		//create context parameter
		newParam = (IContextParameter) createElement(IContextParameter.class, getModelId());
		//set properties
		Pair<String,Integer> id=webModel.getRootElement().getIdProvider().getFirstFreeId(null, IContextParameter.class, null,true);
		// No parent id is passed as the scope, unlike the entity-scoped commands; a second value
		// of 4 gives the name CtxParam4.
		setAttribute(newParam, "id", id.first);
		setAttribute(newParam, "name", new StringBuilder("CtxParam").append(id.second).toString());
		setAttribute(newParam, "type", "string");
		//add context parameter
		addChild(newParam, webModel, null);
		
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newParam));
		
		directEdit(newParam);
	}
	
	@Override
	public final void undo() {
		//delete context parameter
		delete(newParam);
		
		endOperationSession();
		
		// Undo moves the selection to the element passed at construction rather than to the web
		// model.
		select(selectedElement);
	}

	@Override
	public final void redo() {
		//add context parameter
		addChild(newParam, webModel, null);
		
		endOperationSession();
		
		select(newParam);
	}

}
