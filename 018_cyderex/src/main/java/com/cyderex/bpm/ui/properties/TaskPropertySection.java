/*
 * Builds the property controls for a task node and fills them from the selected model on each
 * refresh. createControls must run before refresh, because refresh calls into every item field it
 * creates. When the task's globalTask attribute is non-blank, values come from the cached global
 * task model and most items are disabled. Otherwise each item reads the task model itself, and the
 * policy combos fall back to values inherited from parent elements. When the project is not
 * editable, the items are also made read-only.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.GTsResourceCache;
import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.ui.properties.items.ActivityParametersPropertyItem;
import com.cyderex.bpm.ui.properties.items.GTRefPropertyItem;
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

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Property Section for Tasks.
 */
public class TaskPropertySection extends AbstractBPMNodePropertySection {

	/**
	 * Parallel to EXECUTION_LABELS: the value at index i is stored in the model and the label at
	 * index i is shown, so both arrays must keep the same length and order.
	 */
	public static final String[] EXECUTION_VALUES = {"userExecution", "serviceExecution", "manualExecution"};
	public static final String[] EXECUTION_LABELS = {"User", "Service", "Manual"};

	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem executionItem;
	private NewBooleanPropertyItem asyncExecItem;
	private ActivityParametersPropertyItem activityParametersItem;
	private InstanceNamePropertyItem instanceNameItem;
	private NewBooleanPropertyItem nextActivityNoteItem;
	private ComboPropertyItem distributionPolicyItem;
	private ComboPropertyItem savePolicyItem;
	private ComboPropertyItem leavePolicyItem;
	private ComboPropertyItem rollbackPolicyItem;
	private TextFieldPropertyItem moduleIdItem;
	private GTRefPropertyItem globalTaskPropertyItem;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;
		externalEditorsCount = 1;
		// Every item gets the same external-editor count and adds its widgets to the shared grid
		// composite in this call order.
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		executionItem = new ComboPropertyItem("execution", "Execution", externalEditorsCount, false);
		executionItem.createControls(gridComposite, this);
		// The trailing arguments match the setText calls in refresh: a fallback value of
		// userExecution, shown as User.
		executionItem.setItems(EXECUTION_VALUES, EXECUTION_LABELS, "userExecution", "userExecution", "User");
		asyncExecItem = new NewBooleanPropertyItem("asyncExec", "Asynchronous Execution", externalEditorsCount);
		asyncExecItem.createControls(gridComposite, this);
		activityParametersItem = new ActivityParametersPropertyItem(externalEditorsCount);
		activityParametersItem.createControls(gridComposite, this);
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");
		// For a global-task reference, refresh passes a _Data holding the global task model. If
		// that model has nextActivityNote set, the box shows CHECKED. With null data, as in the
		// plain-task branch, or a null gtRoot, the default state is used.
		nextActivityNoteItem = new NewBooleanPropertyItem("nextActivityNote", "Next Activity Note", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				_Data d = (_Data)data;
				if (d != null && d.gtRoot != null && d.gtRoot.isNextActivityNote()) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return super.getSingleState(model, data);
			}
		};
		nextActivityNoteItem.createControls(gridComposite, this);
		distributionPolicyItem = new ComboPropertyItem("distributionPolicy", "Distribution Policy", externalEditorsCount, false);
		distributionPolicyItem.createControls(gridComposite, this);
		// Empty defaults here; the real fallback value and label for each policy are supplied on
		// every refresh.
		distributionPolicyItem.setItems(DISTRIBUTION_POLICY_VALUES, DISTRIBUTION_POLICY_LABELS, "", "", "");
		savePolicyItem = new ComboPropertyItem("savePolicy", "Save Policy", externalEditorsCount, false);
		savePolicyItem.createControls(gridComposite, this);
		savePolicyItem.setItems(SAVE_POLICY_VALUES, SAVE_POLICY_LABELS, "", "", "");
		leavePolicyItem = new ComboPropertyItem("leavePolicy", "Leave Policy", externalEditorsCount, false);
		leavePolicyItem.createControls(gridComposite, this);
		leavePolicyItem.setItems(LEAVE_POLICY_VALUES, LEAVE_POLICY_LABELS, "", "", "");
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
		moduleIdItem = new TextFieldPropertyItem("moduleId", "Module", false, externalEditorsCount);
		moduleIdItem.createControls(gridComposite, this);
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);
		// The cast assumes the selected model is a BPM element. The lane is used only in the
		// global-task branch, as the fallback for distribution and leave policies.
		ILane lane = ((IBPMElement)model).getLane();
		
		idItem.refresh(models, model, commonParent, null);
		String refGlobalTask = model.valueOf("@globalTask");
		boolean hasRefGlobalTask = StringUtils.isNotBlank(refGlobalTask);
		boolean userTask = false;
		if (hasRefGlobalTask) {
			//Fill fields from global task
			GTRoot gtRoot = null;
			// Any failure while loading the cached global task is caught, leaving gtRoot null, so
			// the fields below show empty values or their fallbacks.
			try {
				GTsResourceCache.GTCachedResource cachedResource = GTsResourceCache.INSTANCE.getCachedResourceById(refGlobalTask, true);
				gtRoot = cachedResource.getModel();
			} catch (Throwable e) {
				//ignore exception
			}
			// Wraps the possibly null global task model so nextActivityNoteItem's overridden
			// getSingleState can see it.
			_Data data = new _Data(gtRoot);
			codeItem.setText(gtRoot != null ? gtRoot.getCode() : "");
			executionItem.setText(gtRoot != null ? gtRoot.getExecution() : "", "userExecution", "User");
			// defaultIfEmpty turns an empty default name into ${activityName}; for example, a null
			// gtRoot gives "" and then ${activityName}.
			instanceNameItem.setText(StringUtils.defaultIfEmpty(gtRoot != null ? gtRoot.getDefaultName() : "", "${activityName}"));
			// Null models and model are passed, so the task's own activity parameters are not
			// shown while it points to a global task.
			activityParametersItem.refresh(null, null, commonParent, null);
			nextActivityNoteItem.refresh(models, model, commonParent, data);
			// In this branch, distribution and leave policies fall back only to the lane's own
			// attribute. Save and rollback policies are not set here.
			distributionPolicyItem.setText(gtRoot != null ? gtRoot.getDistributionPolicy() : "", lane != null ? lane.valueOf("@distributionPolicy") : "", "Allocate to First User in Lane");
			leavePolicyItem.setText(gtRoot != null ? gtRoot.getLeavePolicy() : "", lane != null ? lane.valueOf("@leavePolicy") : "", "Reset");
			moduleIdItem.setText("");
		} else {
			codeItem.refresh(models, model, commonParent, null);
			nameItem.refresh(models, model, commonParent, null);
			executionItem.refresh(models, model, commonParent, null);
			asyncExecItem.refresh(models, model, commonParent, null);
			instanceNameItem.refresh(models, model, commonParent, null);
			activityParametersItem.refresh(models, model, commonParent, null);
			nextActivityNoteItem.refresh(models, model, commonParent, null);
			
			String execution = model != null ? model.valueOf("@execution") : "Manual";
			// An empty execution counts as a user task: "" becomes userExecution and gives true,
			// while serviceExecution gives false. In the global-task branch userTask stays false.
			userTask = "userExecution".equals(StringUtils.defaultIfEmpty(execution, "userExecution"));
			
			// Takes the value inherited from the parent chain, with "" when none is found. setText
			// then gets the task's own value, this inherited value, and a label for the final
			// default.
			String distributionPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "distributionPolicy", "");
			distributionPolicyItem.setText(model.valueOf("@distributionPolicy"), distributionPolicy, "Allocate to First User in Lane");
			String savePolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "savePolicy", "");
			savePolicyItem.setText(model.valueOf("@savePolicy"), savePolicy, "None");
			String leavePolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "leavePolicy", "");
			leavePolicyItem.setText(model.valueOf("@leavePolicy"), leavePolicy, "Reset");
			String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
			rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
			moduleIdItem.refresh(models, model, commonParent, null);
		}
		if (globalTaskPropertyItem != null) {
			globalTaskPropertyItem.refresh(models, model, commonParent, null);
		}
		//Enabled
		codeItem.setEnabled(!hasRefGlobalTask);
		executionItem.setEnabled(!hasRefGlobalTask);
		// Asynchronous execution can be toggled only for service tasks; the value is read from the
		// attribute named by the execution item's id.
		asyncExecItem.setEnabled(!hasRefGlobalTask && "serviceExecution".equals(model.valueOf("@" + executionItem.id)));
		instanceNameItem.setEnabled(!hasRefGlobalTask);
		savePolicyItem.setEnabled(userTask);
		leavePolicyItem.setEnabled(userTask);
		// Next activity note and distribution policy are enabled only for user tasks, so both stay
		// disabled whenever a global task is referenced.
		nextActivityNoteItem.setEnabled(userTask);
		distributionPolicyItem.setEnabled(userTask);
		// These later calls set the final enabled state of the save and leave policies: enabled
		// whenever no global task is referenced, whatever the execution type.
		savePolicyItem.setEnabled(!hasRefGlobalTask);
		leavePolicyItem.setEnabled(!hasRefGlobalTask);
		moduleIdItem.setEnabled(!hasRefGlobalTask);
		activityParametersItem.setEnabled(!hasRefGlobalTask);

		//Readonly
		if (!isEditableProject) {
			// Text items are locked with setReadOnly, while combo, boolean and parameter items use
			// setEditable(false).
			nameItem.setReadOnly(true);
			codeItem.setReadOnly(true);
			executionItem.setEditable(false);
			asyncExecItem.setEditable(false);
			activityParametersItem.setEditable(false);
			nextActivityNoteItem.setEditable(false);
			moduleIdItem.setReadOnly(true);
			distributionPolicyItem.setEditable(false);
			savePolicyItem.setEditable(false);
			leavePolicyItem.setEditable(false);
			if (globalTaskPropertyItem != null) {
				globalTaskPropertyItem.setEditable(false);
			}
			rollbackPolicyItem.setEditable(false);
		}
	}
	
	/**
	 * Carries the global task model through the untyped data argument of refresh to the overridden
	 * getSingleState of nextActivityNoteItem.
	 */
	private final static class _Data {
		private final GTRoot gtRoot;

		private _Data(GTRoot gtRoot) {
			this.gtRoot = gtRoot;
		}
	}
}
