/*
 * Abstract property section for choice gateways. It builds a fixed column of editors: identity,
 * execution type, parameters, condition, instance name and several policy combos. On each refresh
 * it enables or disables them according to the model's execution attribute. User execution turns
 * on the activity parameters and the distribution, save and leave policies, and turns off the
 * condition type; any other execution value enables the condition type and disables those items.
 * The policy combos receive the element's own value together with the value inherited from its
 * parent. createControls must build every editor before refresh can use it.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.properties.items.ActivityParametersPropertyItem;
import com.cyderex.bpm.ui.properties.items.ConditionParametersPropertyItem;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public abstract class ChoiceGatewayPropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem executionItem;
	private ActivityParametersPropertyItem activityParametersItem;
	private ComboPropertyItem conditionTypeItem;
	private ConditionParametersPropertyItem conditionParametersPropertyItem;
	private InstanceNamePropertyItem instanceNameItem;
	private NewBooleanPropertyItem nextActivityNoteItem;
	private ComboPropertyItem distributionPolicyItem;
	private ComboPropertyItem savePolicyItem;
	private ComboPropertyItem leavePolicyItem;
	/**
	 * Checkbox whose shown state is derived from the execution type and from child Parameter
	 * elements, not only from its own attribute.
	 */
	private NewBooleanPropertyItem customModuleItem;
	private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 1;

		// ID
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// Code
		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		//Name
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// Execution type
		executionItem = new ComboPropertyItem("execution", "Execution",
				externalEditorsCount, false);
		executionItem.createControls(gridComposite, this);
		// The stored values are userExecution and serviceExecution; refresh and getSingleState
		// compare against these exact strings, so renaming them here would break the enabling
		// logic.
		executionItem.setItems(new String[] { "userExecution",
				"serviceExecution" }, new String[] { "User", "Service" },
				"userExecution", "userExecution", "User");

		// Activity parameters
		activityParametersItem = new ActivityParametersPropertyItem(
				externalEditorsCount);
		activityParametersItem.createControls(gridComposite, this);

		// Condition type
		conditionTypeItem = new ComboPropertyItem("conditionType",
				"Condition Type", externalEditorsCount, false);
		conditionTypeItem.createControls(gridComposite, this);
		// The empty first choice means no condition type; under non-user execution refresh keeps
		// the condition parameters disabled while it is selected.
		conditionTypeItem.setItems(new String[] { "", "Expression", "Literal" },
				new String[] { "", "Expression", "Literal" }, "", "", "");

		// Condition Parameters
		conditionParametersPropertyItem = new ConditionParametersPropertyItem(
				externalEditorsCount);
		conditionParametersPropertyItem.createControls(gridComposite, this);

		// Instance Name
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");

		// Next Activity note
		nextActivityNoteItem = new NewBooleanPropertyItem("nextActivityNote",
				"Next Activity Note", externalEditorsCount);
		nextActivityNoteItem.createControls(gridComposite, this);

		// Distribution Policy
		distributionPolicyItem = new ComboPropertyItem("distributionPolicy",
				"Distribution Policy", externalEditorsCount, false);
		distributionPolicyItem.createControls(gridComposite, this);
		distributionPolicyItem.setItems(DISTRIBUTION_POLICY_VALUES,
				DISTRIBUTION_POLICY_LABELS, "", "", "");

		//Save Policy
		savePolicyItem = new ComboPropertyItem("savePolicy", "Save Policy",
				externalEditorsCount, false);
		savePolicyItem.createControls(gridComposite, this);
		savePolicyItem.setItems(SAVE_POLICY_VALUES, SAVE_POLICY_LABELS, "", "",
				"");

		// Leave Policy
		leavePolicyItem = new ComboPropertyItem("leavePolicy", "Leave Policy",
				externalEditorsCount, false);
		leavePolicyItem.createControls(gridComposite, this);
		leavePolicyItem.setItems(LEAVE_POLICY_VALUES, LEAVE_POLICY_LABELS, "",
				"", "");
		
		// Rollback Policy
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy",
				externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "",
				"", "");

		//CustomModule
		customModuleItem = new NewBooleanPropertyItem("customModule",
				"Custom Module", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				// A service gateway with no Parameter children shows the stored attribute through
				// the superclass. A service gateway with at least one Parameter is always checked,
				// and any non-service gateway is always unchecked, whatever is stored.
				boolean isService = "serviceExecution".equals(model
						.valueOf("@execution"));
				boolean hasCustomParams = !model.selectElements("Parameter")
						.isEmpty();

				if (!hasCustomParams && isService) {
					return super.getSingleState(model, data);
				} else {
					if (hasCustomParams && isService) {
						return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
					} else {
						return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
					}
				}
			}
		};
		customModuleItem.createControls(gridComposite, this);

		// ShowComment
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);

		((IBPMElement) model).getLane();

		// An execution value other than userExecution, including an empty or missing one, is
		// handled as non-user execution below.
		String execution = model != null ? model.valueOf("@execution") : "";
		String condType = model != null ? model.valueOf("@conditionType") : "";
		boolean userExecution = "userExecution".equals(execution);

		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		executionItem.refresh(models, model, commonParent, null);
		conditionTypeItem.refresh(models, model, commonParent, null);
		// Under user execution the condition parameters are always disabled; otherwise they are
		// enabled only when a condition type is chosen, so Expression enables them and the empty
		// choice does not.
		if (conditionParametersPropertyItem != null) {
			conditionParametersPropertyItem.refresh(models, model,
					commonParent, null);
			if (userExecution) {
				conditionParametersPropertyItem.setEnabled(false);
			} else {
				conditionParametersPropertyItem.setEnabled(!condType
						.equals(""));
			}
		}
		// The condition type and the activity parameters are mutually exclusive: exactly one of
		// them is enabled after this step.
		if (userExecution) {
			conditionTypeItem.setEnabled(false);
			activityParametersItem.setEnabled(true);
		} else {
			conditionTypeItem.setEnabled(true);
			activityParametersItem.setEnabled(false);
		}
		customModuleItem.refresh(models, model, commonParent, null);

		// In a read-only project, code and name become read-only and the custom module checkbox
		// becomes uneditable. In an editable project, the checkbox is enabled only for a service
		// gateway without Parameter children, the same case in which getSingleState shows the
		// stored value.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			customModuleItem.setEditable(false);
		} else {
			boolean isService = "serviceExecution".equals(model
					.valueOf("@execution"));
			boolean hasCustomParams = !model.selectElements("Parameter")
					.isEmpty();
			customModuleItem.setEnabled(!hasCustomParams && isService);
		}
		activityParametersItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// Instance name follows project editability alone, not the execution type.
		instanceNameItem.setEnabled(isEditableProject);
		
		nextActivityNoteItem.refresh(models, model, commonParent, null);
		// The next activity note applies only to user execution.
		nextActivityNoteItem.setEnabled(userExecution);
		
		distributionPolicyItem.setEnabled(userExecution);

		// Under user execution each policy combo receives three values: the gateway's own
		// attribute, the value that BPMHelper returns as inherited for the parent element (with an
		// empty string as its default), and a fixed text such as Allocate to First User in Lane.
		if (userExecution) {
			String distributionPolicy = BPMHelper.getInheritedAttributeValue(
					model.getParentElement(), "distributionPolicy", "");
			distributionPolicyItem.setText(model.valueOf("@distributionPolicy"),
					distributionPolicy, "Allocate to First User in Lane");

			String savePolicy = BPMHelper.getInheritedAttributeValue(
					model.getParentElement(), "savePolicy", "");
			savePolicyItem.setText(model.valueOf("@savePolicy"),
					savePolicy, "None");

			String leavePolicy = BPMHelper.getInheritedAttributeValue(
					model.getParentElement(), "leavePolicy", "");
			leavePolicyItem.setText(model.valueOf("@leavePolicy"),
					leavePolicy, "Reset");
		} else {
			// Under non-user execution the three policy combos are blanked, so no value from a
			// previous selection stays visible.
			distributionPolicyItem.setText("", "", "");
			savePolicyItem.setText("", "", "");
			leavePolicyItem.setText("", "", "");
		}
		
		// The rollback policy is filled the same way for every execution type and is never
		// disabled here; it only becomes uneditable in read-only projects.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(
				model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"),
				rollbackPolicy, "None");
		
		savePolicyItem.setEnabled(userExecution);
		leavePolicyItem.setEnabled(userExecution);
		
		if(!isEditableProject){
			distributionPolicyItem.setEditable(false);
			savePolicyItem.setEditable(false);
			leavePolicyItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}
}
