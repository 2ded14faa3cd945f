/*
 * Builds and refreshes the property panel for a timer catch event. createControls adds each
 * property item to one grid composite, and refresh reloads every item from the selected model
 * element and then decides which items can be used. The schedulePolicy value stored on the model
 * picks, through ENABLES, which of the six date and time fields are active. When the parent
 * element is an IAbstractTask, the instance name editor is disabled and the activity status and
 * rollback policy combos are enabled and filled. A project that is not editable gets its text and
 * combo fields locked at the end of refresh.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IntermediateCatchingTimerPropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem statusItem;

	/**
	 * Maps a schedulePolicy value to six flags, which refresh reads in the order hours, minutes,
	 * seconds, day(s), month, year. For example, "relative" gives true for the first four and
	 * false for month and year, while "specificDate" enables all six. The keys match
	 * POLICY_VALUES.
	 */
	private static final Map<String, boolean[]> ENABLES = new HashMap<String, boolean[]>();
	static {
		ENABLES.put("relative", new boolean[] { true, true, true, true, false,
				false });
		ENABLES.put("specificDate", new boolean[] { true, true, true, true,
				true, true });
	}

	/**
	 * POLICY_VALUES and POLICY_LABELS are parallel: the value at an index is stored in the model
	 * and the label at the same index is shown.
	 */
	public static final String[] POLICY_VALUES = { "relative", "specificDate" };
	public static final String[] POLICY_LABELS = { "Relative", "Specific Date" };

	/**
	 * Both month arrays hold 13 entries and start with an empty entry for no month, so index 1
	 * pairs "jan" with "January" and index 12 pairs "dec" with "December".
	 */
	public static final String[] MONTH_VALUES = { "", "jan", "feb", "mar",
			"apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	public static final String[] MONTH_LABELS = { "", "January", "February",
			"March", "April", "May", "June", "July", "August", "September",
			"October", "November", "December" };

	private ComboPropertyItem schedulePolicyItem;
	private TextFieldPropertyItem hoursItem;
	private TextFieldPropertyItem minutesItem;
	private TextFieldPropertyItem secondsItem;
	private TextFieldPropertyItem daysItem;
	private ComboPropertyItem monthItem;
	private TextFieldPropertyItem yearItem;
	private InstanceNamePropertyItem instanceNameItem;
	private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// The same count is passed to every item and to the comment item, so changing it here
		// changes it for the whole section.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		schedulePolicyItem = new ComboPropertyItem("schedulePolicy",
				"Schedule Policy", externalEditorsCount);
		schedulePolicyItem.createControls(gridComposite, this);
		schedulePolicyItem.setItems(POLICY_VALUES, POLICY_LABELS, "relative",
				"", "");

		hoursItem = new TextFieldPropertyItem("hours", "Hours", false,
				externalEditorsCount);
		hoursItem.createControls(gridComposite, this);

		minutesItem = new TextFieldPropertyItem("minutes", "Minutes", false,
				externalEditorsCount);
		minutesItem.createControls(gridComposite, this);

		secondsItem = new TextFieldPropertyItem("seconds", "Seconds", false,
				externalEditorsCount);
		secondsItem.createControls(gridComposite, this);

		daysItem = new TextFieldPropertyItem("day", "Day(s)", false,
				externalEditorsCount);
		daysItem.createControls(gridComposite, this);

		monthItem = new ComboPropertyItem("month", "Month", externalEditorsCount);
		monthItem.createControls(gridComposite, this);
		monthItem.setItems(MONTH_VALUES, MONTH_LABELS, "", "", "");

		yearItem = new TextFieldPropertyItem("year", "Year", false, externalEditorsCount);
		yearItem.createControls(gridComposite, this);
		
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");	

		// The status combo stores an empty value under the Cancelled label, and refresh passes
		// "Cancelled" as the fallback text.
		statusItem = new ComboPropertyItem("activityStatus", "Activity Status",
				externalEditorsCount, false);
		statusItem.createControls(gridComposite, this);
		statusItem.setItems(new String[] { "", "completed", "running" },
				new String[] { "Cancelled", "Completed", "Running" }, "", "",
				"");
		
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		// ROLLBACK_POLICY_VALUES and ROLLBACK_POLICY_LABELS are not declared in this class, so
		// they come from the superclass.
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		schedulePolicyItem.refresh(models, model, commonParent, null);
		hoursItem.refresh(models, model, commonParent, null);
		minutesItem.refresh(models, model, commonParent, null);
		secondsItem.refresh(models, model, commonParent, null);
		daysItem.refresh(models, model, commonParent, null);
		monthItem.refresh(models, model, commonParent, null);
		yearItem.refresh(models, model, commonParent, null);
		// An absent or unknown policy gives null, so every guard below evaluates false and all six
		// timer fields are disabled. With "relative", only month and year end up disabled.
		boolean[] enabled = ENABLES.get(model.valueOf("@schedulePolicy"));
		hoursItem.setEnabled(enabled != null && enabled[0]);
		minutesItem.setEnabled(enabled != null && enabled[1]);
		secondsItem.setEnabled(enabled != null && enabled[2]);
		daysItem.setEnabled(enabled != null && enabled[3]);
		monthItem.setEnabled(enabled != null && enabled[4]);
		yearItem.setEnabled(enabled != null && enabled[5]);
		instanceNameItem.refresh(models, model, commonParent, null);
		// Instance name can be used only in an editable project, and only when the event's parent
		// is not an IAbstractTask.
		instanceNameItem.setEnabled(isEditableProject && !(model.getParentElement() instanceof IAbstractTask));
		// Unlike the other items, status and rollback are not reloaded through refresh; their text
		// is set directly from the model's attributes.
		String activityStatus = model != null ? model.valueOf("@activityStatus") : "";		
		statusItem.setText(activityStatus, "", "Cancelled");
		statusItem.setEnabled(model.getParentElement() instanceof IAbstractTask);
		// On a task parent, the rollback combo shows the element's own value alongside the policy
		// inherited from the parent, with "None" as the third argument. Otherwise it is emptied
		// and disabled.
		if (model.getParentElement() instanceof IAbstractTask) {
			String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
			rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
			rollbackPolicyItem.setEnabled(true);
		} else {
			rollbackPolicyItem.setText("", "", "");
			rollbackPolicyItem.setEnabled(false);
		}

		// When the project is not editable, code and name become read-only and the timer and
		// rollback fields become non-editable, after every item has been reloaded.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			hoursItem.setEditable(false);
			minutesItem.setEditable(false);
			secondsItem.setEditable(false);
			daysItem.setEditable(false);
			monthItem.setEditable(false);
			yearItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}
}
