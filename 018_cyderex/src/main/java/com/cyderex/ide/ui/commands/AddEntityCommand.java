/*
 * Adds an entity with a key attribute named oid under the single selected data model or package.
 * Undo deletes the entity and redo re-appends that same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;

public final class AddEntityCommand extends SelectionCommand {
	private IEntity newEntity;
	private IMFElement parent;
	


	public AddEntityCommand(String modelId) {
		super(modelId);
	}

	/**
	 * Applies exactly the canExecute check.
	 */
	public final boolean canPreExecute() {
		return canExecute();
	}
	
	/**
	 * True only when exactly one element is selected and it is a data model or a package; a null
	 * selection gives false.
	 */
	public final boolean canExecute() {
		if (getSelection()!=null && getSelection().size()==1) {
			IMFElement selected=getSingleSelectedModel();
			if (!(selected instanceof IDataModel || selected instanceof IPackage)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public final void execute() {
		//get parent
		parent = getSingleSelectedModel();
		
		//initialize operation
		setRootElement(parent);
		
		//create entity
		newEntity = (IEntity) createElement(IEntity.class, getModelId());
		setLocation(newEntity,"gr:x","gr:y");

		//set properties
		Pair<String,Integer> id=parent.getRootElement().getIdProvider().getFirstFreeId(StringUtils.defaultIfEmpty(parent.valueOf("@id"),null), IEntity.class, null,true);
		// An empty parent id is turned into null before it is used as the id scope; a second value
		// of 5 gives the name Entity5.
		setAttribute(newEntity, "id", id.first);
		setAttribute(newEntity, "name", new StringBuilder("Entity").append(id.second).toString());
		setAttribute(newEntity, "duration", "persistent");
		
		//add entity
		addChild(newEntity, parent, null);
		
		//generate oid
		IAttribute oidAttribute= (IAttribute) createElement(IAttribute.class, getModelId());
		// The oid attribute's id is scoped to the entity id set above, and the attribute is marked
		// as key with integer type.
		id=newEntity.getRootElement().getIdProvider().getFirstFreeId(newEntity.valueOf("@id"), IAttribute.class, null, true);
		setAttribute(oidAttribute, "id", id.first);
		setAttribute(oidAttribute, "key","true");
		setAttribute(oidAttribute, "name","oid");
		setAttribute(oidAttribute, "type","integer");
		addChild(oidAttribute, newEntity, null);
		
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newEntity));
		
		directEdit(newEntity);
	}
	
	@Override
	public final void undo() {
		//delete entity
		delete(newEntity);
		
		endOperationSession();
		
		select(parent);
	}

	@Override
	public final void redo() {
		//add entity
		addChild(newEntity, parent, null);
		
		endOperationSession();
		
		select(newEntity);
	}

}
