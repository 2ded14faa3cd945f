/*
 * Property section for a parallel gateway. createControls places id, code, name, instance name, a
 * rollback policy combo and the item added by appendShowCommentItem in one grid composite. refresh
 * feeds the selected element to each item and shows the rollback policy alongside the value looked
 * up on the parent element. It also locks code, name and rollback policy when the project is not
 * editable.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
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

public class ParallelGatewayPropertySection extends
		AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private InstanceNamePropertyItem instanceNameItem;
	private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount); 
		instanceNameItem.createControls(gridComposite, this);
		// The default is the activity-name placeholder, whereas the pool section uses a
		// process-name template.
		instanceNameItem.setDefaultValue("${activityName}");

		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false); 
		rollbackPolicyItem.createControls(gridComposite, this);
		// Values and labels come from ROLLBACK_POLICY_VALUES and ROLLBACK_POLICY_LABELS, which are
		// inherited constants. The three remaining arguments are empty strings.
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "",	"");				

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Calls the superclass's three-argument refresh, passing null rather than commonParent as
		// the last argument.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// Instance name is enabled or disabled on every refresh, while the other items are only
		// switched to read-only in the block below.
		instanceNameItem.setEnabled(isEditableProject);
		
		// Looked up on the gateway's parent element with "" as the last argument. The result goes
		// to setText together with the gateway's own @rollbackPolicy and the "None" label.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy",
				"");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
			
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			rollbackPolicyItem.setEditable(false);
		}			
	}

}
