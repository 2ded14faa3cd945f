/*
 * Property section for a pool. It covers id, code, name, lane and parameter ordering, instance
 * name, three policy combos and roles. createControls builds them all in one grid composite.
 * refresh feeds the selected pool to each item and shows each policy beside the value BPMHelper
 * returns for the pool's parent. It then re-enables the three policy combos and locks the editable
 * items when the project is not editable.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.OrderingPropertyItem;
import com.cyderex.bpm.ui.properties.items.ParametersOrderingPropertyItem;
import com.cyderex.bpm.ui.properties.items.RolesPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PoolPropertySection extends AbstractBPMPropertySection {

	/**
	 * Default instance-name template, set on the instance-name item in createControls. Its ${...}
	 * placeholders are not resolved in this class.
	 */
	public static final String INSTANCE_NAME = "${processName} # ${processId}";
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private OrderingPropertyItem laneOrderingItem;
	private OrderingPropertyItem parameterOrderingItem;
	private InstanceNamePropertyItem instanceNameItem;
	private ComboPropertyItem distributionPolicyItem;
	private ComboPropertyItem savePolicyItem;
	private ComboPropertyItem leavePolicyItem;
	private RolesPropertyItem rolesPropertyItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
	    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;
		
		idItem = new IdPropertyItem(externalEditorsCount); 
		idItem.createControls(gridComposite, this);
		
		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		laneOrderingItem = new OrderingPropertyItem("laneOrder", "Lane Order", "Lane", externalEditorsCount);
		laneOrderingItem.createControls(gridComposite, this);
		
		// A ParametersOrderingPropertyItem is stored in an OrderingPropertyItem field and used
		// here only through that type.
		parameterOrderingItem = new ParametersOrderingPropertyItem(externalEditorsCount);
		parameterOrderingItem.createControls(gridComposite, this);
		

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount); 
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue(INSTANCE_NAME);
		
		distributionPolicyItem = new ComboPropertyItem("distributionPolicy", "Distribution Policy", externalEditorsCount, false); 
		distributionPolicyItem.createControls(gridComposite, this);
		// Each policy combo takes its values and labels from a pair of inherited constants, with
		// empty strings for the three remaining arguments.
		distributionPolicyItem.setItems(DISTRIBUTION_POLICY_VALUES, DISTRIBUTION_POLICY_LABELS, "", "", "");
		
		savePolicyItem = new ComboPropertyItem("savePolicy", "Save Policy", externalEditorsCount, false); 
		savePolicyItem.createControls(gridComposite, this);
		savePolicyItem.setItems(SAVE_POLICY_VALUES, SAVE_POLICY_LABELS, "", "", "");
		
		leavePolicyItem = new ComboPropertyItem("leavePolicy", "Leave Policy", externalEditorsCount, false); 
		leavePolicyItem.createControls(gridComposite, this);
		leavePolicyItem.setItems(LEAVE_POLICY_VALUES, LEAVE_POLICY_LABELS, "", "", "");
		
		rolesPropertyItem = new RolesPropertyItem("roles", "Roles", externalEditorsCount);
		rolesPropertyItem.createControls(gridComposite, this);
		
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		laneOrderingItem.refresh(models, model, commonParent, null);
		parameterOrderingItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		// Each policy is looked up on the pool's parent element with "" as the last argument. The
		// result is passed to setText with the pool's own attribute and a label: "Allocate to
		// First User in Lane" for distribution, "None" for save and "Reset" for leave.
		String distributionPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "distributionPolicy", 
				"");
		distributionPolicyItem.setText(model.valueOf("@distributionPolicy"), distributionPolicy, "Allocate to First User in Lane");
		String savePolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "savePolicy", 
				"");
		savePolicyItem.setText(model.valueOf("@savePolicy"),savePolicy, "None");
		String leavePolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "leavePolicy", 
				"");
		leavePolicyItem.setText(model.valueOf("@leavePolicy"), leavePolicy,"Reset");
		
		// The three combos are re-enabled on every refresh before the editable check. A pool in an
		// editable project therefore starts with enabled combos, whatever the previous selection
		// left.
		distributionPolicyItem.setEnabled(true);
		savePolicyItem.setEnabled(true);
		leavePolicyItem.setEnabled(true);
		// Code and name become read-only, and the orderings and policy combos non-editable. Id,
		// instance name (handled through setEnabled above) and roles are not touched here, and
		// roles are refreshed after this block.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			laneOrderingItem.setEditable(false);
			parameterOrderingItem.setEditable(false);
			distributionPolicyItem.setEditable(false);
			savePolicyItem.setEditable(false);
			leavePolicyItem.setEditable(false);
		}	
		
		rolesPropertyItem.refresh(models, model, commonParent, null);
	}
	
	
	
	
}
