/*
 * Adds a deployment plan that already holds a default set of deployment tasks. Execute creates the
 * plan and gives it an id and a name. It then fills the plan with one task per default type and
 * writes their ids into taskOrder. Only after that is the plan appended to the target element.
 * Undo deletes the plan and redo re-appends the same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AddDeploymentPlanCommand extends AbstractMFCommand {
	private IMFElement element;
	private IMFElement newElement;
	/**
	 * Set to IDeploymentPlan in the constructor; execute casts the created element to that type.
	 */
	private Class<? extends IMFElement> publicType;
	

	/**
	 * Joins the element's qualified QName, a space and the index, so index 2 gives that name
	 * followed by " 2"; subclasses may override it.
	 */
	protected String generateName(IMFElement newElement, int index) {
		return new StringBuilder(String.valueOf(newElement.getQName().getQualifiedName())).append(' ').append(index).toString();
	}
	
	/**
	 * Each task's id is scoped to the plan's id, and taskOrder lists the new ids in the order of
	 * defaultTypes.
	 */
	private void addDefaultDeploymentTasks(IDeploymentPlan deploymentPlan) {
		//deployment tasks identifiers
		IMFIdProvider idProvider=element.getRootElement().getIdProvider();
		List<String> ids=new ArrayList<String>();
		for(DeploymentTaskType type : defaultTypes) {
			//create deployment task
			IDeploymentTask newDeploymentTask = (IDeploymentTask) createElement(IDeploymentTask.class, getModelId());
			//set unique id
			String id=idProvider.getFirstFreeId(deploymentPlan.valueOf("@id"), IDeploymentTask.class, null,true).first;
			ids.add(id);
			setAttribute(newDeploymentTask, "id", id);
			//set type
			setAttribute(newDeploymentTask, "type", type.id);
			//set properties
			for(DeploymentTaskType.Property property : type.getProperties()) {
				setAttribute(newDeploymentTask, property.attrName, property.initialValue);
			}
			//add task to plan
			addChild(newDeploymentTask, deploymentPlan, null);
		}
		//change task order
		String taskOrder = StringUtils.join(ids.iterator(), ' ');
		setAttribute(deploymentPlan, "taskOrder", taskOrder);
	}
	
	@Override
	public final void execute() {
		//create element
		newElement = createElement(publicType, getModelId());
		//set unique id
		Pair<String,Integer> id=element.getRootElement().getIdProvider().getFirstFreeId(null, publicType, null,true);
		// The plan's id is set before its tasks are created because their ids are scoped to it;
		// the tasks are added while the plan is not yet attached to the element.
		setAttribute(newElement, "id", id.first);
		//set name
		setAttribute(newElement, "name", generateName(newElement,id.second));
		//add default element
		addDefaultDeploymentTasks((IDeploymentPlan) newElement);
		//add element
		addChild(newElement, element, null);
		
		endOperationSession();
		
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElement));
		
		directEdit(newElement);
	}
	
	@Override
	public final void undo() {
		//delete element
		delete(newElement);
		
		endOperationSession();
		
		select(element);
	}

	@Override
	public final void redo() {
		//add element
		addChild(newElement, element, null);
		
		endOperationSession();
		
		select(newElement);
	}
	

	public AddDeploymentPlanCommand(IMFElement element) {
		super(element);
		this.element=element;
		publicType=IDeploymentPlan.class;
	}
	
	
	/**
	 * Unmodifiable list of the four task types every new plan gets, in the order used both for
	 * creating the tasks and for taskOrder.
	 */
	private static final List<DeploymentTaskType> defaultTypes;
	static {
		List<DeploymentTaskType> list=new ArrayList<DeploymentTaskType>();
		list.add(DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER);
		list.add(DeploymentTaskType.GENERATE_FULL_WEB_PROJECT);
		list.add(DeploymentTaskType.JAR_DESCRIPTOR_FOLDER);
		list.add(DeploymentTaskType.WAR);
		
		defaultTypes=Collections.unmodifiableList(list);
	}
}
