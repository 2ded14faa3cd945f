/*
 * Shows the property section for the selected node: id, code, name, an instance name defaulting to
 * ${activityName}, and a comment item. createControls builds the items and stores them in fields.
 * refresh then loads the current selection into each one, so it depends on createControls having
 * run. A non-editable project makes code and name read-only and disables the instance name item.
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

public class EndCompensationPropertySection extends AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
    private TextFieldPropertyItem nameItem;
    private InstanceNamePropertyItem instanceNameItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite composite = getWidgetHelper().createMainGridComposite(parent);

		// Each item, and the comment item appended last, receives this same count of one.
		int externalEditorsCount = 1;
		
		this.idItem = new IdPropertyItem(externalEditorsCount);
		this.idItem.createControls(composite, this);
		
		this.codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		this.codeItem.createControls(composite, this);
		
		this.nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		this.nameItem.createControls(composite, this);
		
		this.instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		this.instanceNameItem.createControls(composite, this);
		instanceNameItem.setDefaultValue("${activityName}");
		
		appendShowCommentItem(composite, externalEditorsCount);
	}
	
    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base refresh runs first, with null as its third argument, and then each stored item
		// loads the selection.
		super.refresh(models, model, null);
		this.idItem.refresh(models, model, commonParent, null);
		this.codeItem.refresh(models, model, commonParent, null);
		this.nameItem.refresh(models, model, commonParent, null);
		this.instanceNameItem.refresh(models, model, commonParent, null);
		// setEnabled runs on every refresh with the current flag, so the instance name is
		// re-enabled for an editable project.
		this.instanceNameItem.setEnabled(isEditableProject);
		// Only code and name are made read-only here, and only in a project that cannot be edited.
		if (!isEditableProject) {
			this.codeItem.setReadOnly(true);
			this.nameItem.setReadOnly(true);
		}
    }
    
}
