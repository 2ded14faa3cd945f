/*
 * Property section for complex gateways with four editors (ID, code, name and instance name) plus
 * the show-comment item from the base section. refresh reloads each item from the selected model.
 * When the project is not editable, the instance name is disabled and the code and name fields
 * become read-only, while the ID item is only refreshed.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ComplexGatewayPropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private InstanceNamePropertyItem instanceNameItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;

		// ID
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// Code
		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		//Name
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		// Instance Name
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// Sets ${activityName} as the item's default value, as the choice gateway section does.
		instanceNameItem.setDefaultValue("${activityName}");

		// ShowComment
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		super.refresh(models, model, null);
		
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// Instance name follows project editability directly, so it is enabled again when an
		// editable project is selected, whereas code and name are only ever switched to read-only
		// in this method.
		instanceNameItem.setEnabled(isEditableProject);
		if(!isEditableProject){
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
		}
	}
}
