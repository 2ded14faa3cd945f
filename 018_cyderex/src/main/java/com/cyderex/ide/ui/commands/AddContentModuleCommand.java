/*
 * Adds a content module under the single selected element. It creates the module with a location,
 * a scoped id and a numbered name, then appends it with an empty content-units child and a grid.
 * Undo deletes that same instance and redo re-adds it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

/**
 * Add Content Module command to content module packages 
 *
 */
public final class AddContentModuleCommand extends AbstractAddModulePackageChildCommand {
	private IMFElement parent;
	private IContentModule newContentModule;

	
	public AddContentModuleCommand(String modelId) {
		super(modelId);
	}	
	
	@Override
	public final void execute() {		
		parent = getSingleSelectedModel();
		setRootElement(parent);
				
			// The steps run in this order: location, id and name, attach to the parent, the
			// content-units child, then a grid built with arguments 1 and 2 using the parent's
			// root element.
			newContentModule = (IContentModule) createElement(IContentModule.class, getModelId());
			//set location
			setLocation(newContentModule,"gr:x","gr:y");

			//generate name
			Pair<String,Integer> id=parent.getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"), IContentModule.class, null,true);
			// The id pair is scoped to the parent's id, so a second value of 2 gives the name
			// Content Module 2.
			setAttribute(newContentModule, "id", id.first);
			setAttribute(newContentModule, "name", new StringBuilder("Content Module ").append(id.second).toString());
			//add child 
			addChild(newContentModule, parent, null);
			//add children: content units
			addChild(createElement(IContentUnits.class, getModelId()),newContentModule, null);
			//create grid
			AutoPlacer.createGrid(newContentModule,1,2,parent.getRootElement());
			
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newContentModule));
		directEdit(newContentModule);
	}
	
	@Override
	public final void undo() {
			delete(newContentModule);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
			addChild(newContentModule, parent, null);
		endOperationSession();
		select(newContentModule);
	}

}
