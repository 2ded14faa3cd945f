/*
 * Edits a conditional catching event. The fields cover id, code, name and instance name, the
 * polling frequency, a script expression, a custom-module flag, and activity-status and
 * rollback-policy combos. `createControls` builds and configures the items in a grid. `refresh`
 * reloads them from the selected element, then gates items on the custom-module flag and on
 * whether the parent is an abstract task. Rollback policy shows the value inherited from that
 * parent task. In projects that cannot be edited, five items are locked.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IntermediateCatchingConditionalPropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private InstanceNamePropertyItem instanceNameItem;
	private NewBooleanPropertyItem customModuleItem;
	private IntegerPropertyItem pollingFrequencyItem;
	private ScriptPropertyItem expression;
	private ComboPropertyItem statusItem;
	private ComboPropertyItem rollbackPolicyItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Two is passed to every item in this section.
		int externalEditorsCount = 2;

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
		// The instance-name item is given the literal `${activityName}` as its default value.
		instanceNameItem.setDefaultValue("${activityName}");
		//polling frequency
		pollingFrequencyItem = new IntegerPropertyItem("pollingFrequency", "Polling Frequency", false,
				externalEditorsCount);
		pollingFrequencyItem.createControls(gridComposite, this);
		
		//conditional expression
		expression = new ScriptPropertyItem("Expression", externalEditorsCount);
		expression.createControls(gridComposite, this);
		
		statusItem = new ComboPropertyItem("activityStatus", "Activity Status", externalEditorsCount, false);
		statusItem.createControls(gridComposite, this);
		// Values and labels are paired by position; the empty value shows as `Cancelled`.
		statusItem.setItems(new String[]{"", "completed", "running"}, 
				new String[]{"Cancelled", "Completed", "Running"}, 
				"", "", "");

		customModuleItem = new NewBooleanPropertyItem("customModule", "Custom Module", externalEditorsCount);
		customModuleItem.createControls(gridComposite, this);
		
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		// Rollback policy uses the shared value and label arrays, with the same three trailing
		// empty strings as the status combo.
		rollbackPolicyItem.setItems(
				ROLLBACK_POLICY_VALUES
				, ROLLBACK_POLICY_LABELS
				, "", "", "");

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, 
			IProject[] referencedProjects) {
		super.refresh(models, model, null);
		// The parent is null for a null model; the instance-name check below then treats it as not
		// being an abstract task.
		IMFElement parent = model != null ? model.getParentElement() : null;

		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// The instance name is editable only in an editable project and only when the parent is
		// not an abstract task; under a task parent it is disabled even in an editable project.
		instanceNameItem.setEnabled(isEditableProject && !(parent instanceof IAbstractTask));
		pollingFrequencyItem.refresh(models, model, commonParent, null);
		customModuleItem.refresh(models, model, commonParent, null);
		expression.refresh(models, model, commonParent, null);
		// The expression is disabled when `customModule` equals `true` ignoring case, so `TRUE`
		// disables it, while an absent or `false` value keeps it enabled.
		expression.setEnabled(!"true".equalsIgnoreCase(model.valueOf("@customModule")));
		// The editable flag is passed to the proposal provider here, since the expression is not
		// locked in the read-only block below.
		expression.initProposalProvider((IBPMElement) model, isEditableProject);
		
		String activityStatus = model != null ? model.valueOf("@activityStatus") : "";	
		statusItem.setText(activityStatus, "", "Cancelled");
		// Status and rollback policy both depend on the parent element being an abstract task.
		statusItem.setEnabled(model.getParentElement() instanceof IAbstractTask);
		
		if (model.getParentElement() instanceof IAbstractTask) {
			// The parent task's inherited `rollbackPolicy`, or empty if none is found, is passed
			// as the second argument, next to this event's own value and the `None` label.
			String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
			rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), 
					rollbackPolicy, 
					"None");
			rollbackPolicyItem.setEnabled(true);
		} else {
			// Without a task parent, the combo is cleared to empty strings and disabled, so no
			// stale policy from an earlier selection remains.
			rollbackPolicyItem.setText("", "", "");
			rollbackPolicyItem.setEnabled(false);
		}
		
		// Text and integer items use `setReadOnly`, while the boolean and combo items use
		// `setEditable(false)`.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			customModuleItem.setEditable(false);
			pollingFrequencyItem.setReadOnly(true);
			rollbackPolicyItem.setEditable(false);
		}
	}

}
