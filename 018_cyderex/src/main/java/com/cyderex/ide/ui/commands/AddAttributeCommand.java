/*
 * Adds an attribute to an entity as an undoable command: execute attaches a given or default
 * attribute, rewrites the entity's space-separated attributeOrder list and runs the model updater,
 * keeping the old order string and the updater's operation pair so undo and redo can reverse and
 * replay them.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.operations.OperationHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.BusyIndicator;

public class AddAttributeCommand extends AbstractMFCommand {
	private IEntity entity;
	private IAttribute newAttr;
	private String oldValue;
	/**
	 * Updater operations recorded by execute: first is replayed by redo, second by undo.
	 */
	private Pair<List<IMFOperation>,List<IMFOperation>> postOperations;
	
	/**
	 * Builds the attribute by running a CreateMFOperation directly and leaves it unattached; the
	 * id pair is scoped to the entity's id, so a second value of 3 gives the name attribute3, and
	 * the type defaults to string.
	 */
	public static final IAttribute createNewAttribute(IEntity entity,boolean increment) {
		//create operation
		MFElement newAttr=(MFElement)new CreateMFOperation(IAttribute.class, entity.getModelId()).execute();
		//generate name
		Pair<String,Integer> id=entity.getRootElement().getIdProvider().getFirstFreeId(entity.valueOf("@id"), IAttribute.class, null,increment);
		newAttr.setAttribute("id", id.first);
		newAttr.setAttribute("name", new StringBuilder("attribute").append(id.second).toString());
		//basic attributes
		newAttr.setAttribute("type", "string");
		return (IAttribute) newAttr;
	}	
	
	public AddAttributeCommand(IEntity entity) {
		super(entity);
		this.entity = entity;
	}
	
	protected final void setNewAttribute(IAttribute newAttr) {
		this.newAttr=newAttr;
	}
	
	/**
	 * Hook that execute runs first; a subclass can call setNewAttribute here, and otherwise
	 * execute creates a default attribute.
	 */
	protected void preExecute() {
		
	}
	
	@Override
	public final void execute() {
		preExecute();
		if (newAttr==null) {
			newAttr = createNewAttribute(entity,true);
		}
		IMFElement parentEntity = newAttr.getParentElement();
		// An attribute that already has a parent must sit under this entity; one without a parent
		// is appended as the last child.
		if (parentEntity != null) {
			 assert parentEntity == entity;
		} else {
			addChild(newAttr, entity, null);
		}
		oldValue = newAttr.getParentElement().valueOf("@attributeOrder");
		List<String> tokens = new ArrayList<>(Arrays
				.asList(StringUtils.split(oldValue, ' ')));
		// Drops ids that match no child of the entity, then appends missing Attribute ids in child
		// order, so "a1 a9" with a9 gone and children a1, a2, a3 becomes "a1 a2 a3".
		Iterator<String> i=tokens.iterator();
		while(i.hasNext()) {
			String attrId=i.next();
			if (entity.selectSingleElement("*[@id = '" + attrId + "']")==null) {
				i.remove();
			}
		}
		for (IMFElement elem : entity.selectElements("Attribute")) {
			String attrId=elem.valueOf("@id");
			if (!tokens.contains(attrId)) {
				tokens.add(attrId);
			}
		}
		String newValue = StringUtils.join(tokens.iterator(), ' ');
		setAttribute(newAttr.getParentElement(), "attributeOrder", newValue);
		{
			//run the model updater and keep its operations for undo/redo
			BusyIndicator.showWhile(null, new Runnable() {
				@Override
				public void run() {
					MFUpdater updater=newAttr.getRootElement().getModelUpdater();
					updater.added(newAttr);
					postOperations=updater.update();
				}
			});			
		}
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newAttr));
		directEdit(newAttr);
	}

	@Override
	public final void undo() {
		// Updater changes are reverted while the attribute is still in the model, before the order
		// is restored and the attribute is deleted.
		if (postOperations!=null) {
			executeOperations(postOperations.second);
		}
		setAttribute(newAttr.getParentElement(), "attributeOrder", oldValue);
		delete(newAttr);
		endOperationSession();
		select(entity);
	}

	@Override
	public final void redo() {
		addChild(newAttr, entity, null);
		// The order is recomputed from the current parent, because execute's new value is not
		// stored.
		String newValue = OperationHelper.getNewOrderAttribute(newAttr
				.getParentElement(), "attributeOrder", newAttr.valueOf("@id"),
				true);
		setAttribute(newAttr.getParentElement(), "attributeOrder", newValue);
		if (postOperations!=null) {
			executeOperations(postOperations.first);
		}
		endOperationSession();
		select(newAttr);
	}

}
