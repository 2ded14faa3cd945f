/*
 * Edits a compensation catching event: id, code, name, instance name, an activity-status combo and
 * the base section's comment toggle. `createControls` must run first, because it builds and
 * configures every item. `refresh` then reloads the items from the selected element. It enables
 * the status combo only when the event's parent is an abstract task and locks the text fields in
 * projects that cannot be edited.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IntermediateCatchingCompensationPropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private InstanceNamePropertyItem instanceNameItem;
	private ComboPropertyItem statusItem;
	
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// The instance-name item is given the literal `${activityName}` as its default, the same
		// string the conditional section uses.
		instanceNameItem.setDefaultValue("${activityName}");
		
		statusItem = new ComboPropertyItem("activityStatus", "Activity Status", externalEditorsCount, false);
		statusItem.createControls(gridComposite, this);
		// Values and labels are paired by position, so the empty value is shown as `Cancelled`,
		// `completed` as `Completed` and `running` as `Running`.
		statusItem.setItems(new String[]{"", "completed", "running"}, 
				new String[]{"Cancelled", "Completed", "Running"}, 
				"", "", "");
		
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, 
			IProject[] referencedProjects) {
		super.refresh(models, model, null);

		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// Unlike the conditional section, the instance name is enabled purely on whether the
		// project is editable, whatever the parent is.
		instanceNameItem.setEnabled(isEditableProject);
		
		// A null model yields an empty status, which falls on the `Cancelled` entry.
		String activityStatus = model != null ? model.valueOf("@activityStatus") : "";	
		// No inherited value is passed, only the stored status and the `Cancelled` label.
		statusItem.setText(activityStatus, "", "Cancelled");
		// The status can be changed only when the event's parent element is an abstract task.
		statusItem.setEnabled(model.getParentElement() instanceof IAbstractTask);

		// Code and name are locked; the instance name was already handled through `setEnabled`
		// above.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
		}
	}

}
