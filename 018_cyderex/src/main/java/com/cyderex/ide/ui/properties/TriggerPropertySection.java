/*
 * Edits a scheduled trigger in a property sheet: its id, name, schedule policy, synchronous flag,
 * time and date parts, and a cron expression. createControls builds the items once. refresh loads
 * each item from the model and uses the ENABLES row for the current schedule policy to switch
 * fields on or off, so the form leaves only the fields that policy uses enabled. For every policy
 * except custom, the cron field shows a string that generateCronExpression builds from the stored
 * parts. A read-only project then locks the editable items.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.ITrigger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class TriggerPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Policy name -> boolean[9].
	 * [0] -> enabled synchronousExecution
	 * [1] -> enabled hours
	 * [2] -> enabled minutes
	 * [3] -> enabled seconds
	 * [4] -> enabled dayOfWeek
	 * [5] -> enabled day
	 * [6] -> enabled month
	 * [7] -> enabled year
	 * [8] -> editable cronExpression
	 */
	private static final Map<String, boolean[]> ENABLES = new HashMap<String, boolean[]>();
	static {
		// A policy in POLICY_VALUES with no row here, such as startup, makes refresh disable every
		// flagged field, because refresh treats a null row as all false.
		ENABLES.put("everyXSeconds", new boolean[] { false, false, false, true,
				false, false, false, false, false });
		ENABLES.put("everyXMinutes", new boolean[] { false, false, true, false,
				false, false, false, false, false });
		ENABLES.put("everyXHours", new boolean[] { false, true, false, false,
				false, false, false, false, false });
		ENABLES.put("everyDay", new boolean[] { false, true, true, true, false,
				false, false, false, false });
		ENABLES.put("onceAWeek", new boolean[] { false, true, true, true, true,
				false, false, false, false });
		ENABLES.put("onceAMonth", new boolean[] { false, true, true, true,
				false, true, false, false, false });
		ENABLES.put("onceAYear", new boolean[] { false, true, true, true,
				false, true, true, false, false });
		ENABLES.put("specificDate", new boolean[] { false, true, true, true,
				false, true, true, true, false });
		ENABLES.put("custom", new boolean[] { false, false, false, false,
				false, false, false, false, true });
		ENABLES.put("onSessionCreate", new boolean[] { true, false, false,
				false, false, false, false, false, false });
		// A default all-false array disables every field. The sync control still displays CHECKED
		// for this policy through getSingleState, while staying disabled.
		ENABLES.put("onSessionDestroy", new boolean[9]);
		ENABLES.put("onUserLogin", new boolean[] { true, false, false, false,
				false, false, false, false, false });
		ENABLES.put("onUserLogout", new boolean[9]);
	}

	/**
	 * POLICY_VALUES and POLICY_LABELS are parallel arrays: the label at index i is shown for the
	 * value at index i, so both must change together, e.g. index 8 pairs startup with Startup.
	 */
	public static final String[] POLICY_VALUES = { "everyXSeconds",
			"everyXMinutes", "everyXHours", "everyDay", "onceAWeek",
			"onceAMonth", "onceAYear", "specificDate", "startup", "custom",
			"onSessionCreate", "onSessionDestroy", "onUserLogin",
			"onUserLogout" };
	public static final String[] POLICY_LABELS = { "Every X Seconds",
			"Every X Minutes", "Every X Hours", "Every Day", "Once a Week",
			"Once a Month", "Once a Year", "Specific Date", "Startup",
			"Custom Cron Expression", "On Session Create", "On Session Destroy", "On User Login", "On User Logout" };
	/**
	 * Policies listed here disable the cron field. The others (onceAWeek, onceAMonth, onceAYear,
	 * specificDate, custom) keep it enabled, and of those only custom makes it editable, so the
	 * rest display the generated expression without allowing edits.
	 */
	public static final String[] CRON_EXPRESSION_DISABLED_POLICY = { "everyXSeconds",
			"everyXMinutes", "everyXHours", "everyDay", "startup", "onSessionCreate", "onSessionDestroy", "onUserLogin", "onUserLogout" };
	/**
	 * Index 0 is an empty entry so the combo can be left blank. generateCronExpression treats an
	 * index above 0 as a chosen day and upper-cases the value, e.g. mon at index 2 becomes MON.
	 */
	public static final String[] DAY_VALUES = { "", "sun", "mon", "tue",
			"wed", "thu", "fri", "sat" };
	public static final String[] DAY_LABELS = { "", "Sunday", "Monday",
			"Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	/**
	 * The empty entry at index 0 makes each month's index equal its calendar number, e.g. mar at
	 * index 3. generateCronExpression writes that index directly into the cron month field.
	 */
	public static final String[] MONTH_VALUES = { "", "jan", "feb", "mar",
			"apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	public static final String[] MONTH_LABELS = { "", "January", "February",
			"March", "April", "May", "June", "July", "August", "September",
			"October", "November", "December" };

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem schedulePolicyItem;
	private NewBooleanPropertyItem synchronousExecution;
	private TextFieldPropertyItem hoursItem;
	private TextFieldPropertyItem minutesItem;
	private TextFieldPropertyItem secondsItem;
	private ComboPropertyItem dayOfWeekItem;
	private TextFieldPropertyItem dayItem;
	private ComboPropertyItem monthItem;
	private TextFieldPropertyItem yearItem;
	private TextFieldPropertyItem cronExpressionItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);

		final int externalEditorsCount = 0;

		// ID property item
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// Name property item
		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// Schedule policy combo item
		schedulePolicyItem = new ComboPropertyItem("schedulePolicy",
				"Schedule Policy", externalEditorsCount);
		schedulePolicyItem.createControls(gridComposite, this);
		schedulePolicyItem.setItems(POLICY_VALUES, POLICY_LABELS, "everyDay",
				"", "everyDay");

		// The anonymous subclass replaces how the single-model state is computed, so the displayed
		// sync flag follows the schedule policy and not only the stored syncExec attribute.
		synchronousExecution = new NewBooleanPropertyItem("syncExec", "Synchronous Execution", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				String schedulePolicy = model.valueOf("@schedulePolicy");
				// For the session-create and user-login policies, the stored flag counts as true
				// unless it is exactly "false", so a missing attribute shows CHECKED.
				if ("onSessionCreate".equals(schedulePolicy) || "onUserLogin".equals(schedulePolicy)) {
					return !"false".equals(model.valueOf("@syncExec")) ? TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED : TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				} else if ("onSessionDestroy".equals(schedulePolicy) || "onUserLogout".equals(schedulePolicy)) {
					// Session-destroy and user-logout always show CHECKED whatever syncExec holds;
					// their ENABLES rows disable the control, so the user cannot change it.
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				// Every other policy shows UNCHECKED, including the time-based ones, whose ENABLES
				// rows also disable the control.
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		synchronousExecution.createControls(gridComposite, this);
				
		// Hours property item
		hoursItem = new TextFieldPropertyItem("hours", "Hours", false,
				externalEditorsCount);
		hoursItem.createControls(gridComposite, this);

		// Minutes property item
		minutesItem = new TextFieldPropertyItem("minutes", "Minutes", false,
				externalEditorsCount);
		minutesItem.createControls(gridComposite, this);

		// Seconds property item
		secondsItem = new TextFieldPropertyItem("seconds", "Seconds", false,
				externalEditorsCount);
		secondsItem.createControls(gridComposite, this);

		// Day of week combo item
		dayOfWeekItem = new ComboPropertyItem("dayOfWeek", "Day of Week",
				externalEditorsCount);
		dayOfWeekItem.createControls(gridComposite, this);
		dayOfWeekItem.setItems(DAY_VALUES, DAY_LABELS, "", "", "");

		// Day property item
		dayItem = new TextFieldPropertyItem("day", "Day", false,
				externalEditorsCount);
		dayItem.createControls(gridComposite, this);

		// Month combo item
		monthItem = new ComboPropertyItem("month", "Month",
				externalEditorsCount);
		monthItem.createControls(gridComposite, this);
		monthItem.setItems(MONTH_VALUES, MONTH_LABELS, "", "", "");

		// Year property item
		yearItem = new TextFieldPropertyItem("year", "Year", false,
				externalEditorsCount);
		yearItem.createControls(gridComposite, this);

		// Cron expression property item
		cronExpressionItem = new TextFieldPropertyItem("cronExpression",
				"Cron Expression", false, externalEditorsCount);
		cronExpressionItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		// Every item is refreshed from the same model before the enable and text settings below
		// are applied on top of the loaded values.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		schedulePolicyItem.refresh(models, model, commonParent, null);
		hoursItem.refresh(models, model, commonParent, null);
		minutesItem.refresh(models, model, commonParent, null);
		secondsItem.refresh(models, model, commonParent, null);
		dayOfWeekItem.refresh(models, model, commonParent, null);
		dayItem.refresh(models, model, commonParent, null);
		monthItem.refresh(models, model, commonParent, null);
		yearItem.refresh(models, model, commonParent, null);
		cronExpressionItem.refresh(models, model, commonParent, null);
				
		// A policy missing from ENABLES, such as startup or an unset attribute, yields null, and
		// each e != null && e[i] test below then disables its field. Example: onceAWeek enables
		// hours, minutes, seconds and day of week and nothing else.
		final boolean[] e = ENABLES.get(model.valueOf("@schedulePolicy"));
		synchronousExecution.refresh(models, model, commonParent, null);
		synchronousExecution.setEnabled(e != null && e[0]);
		hoursItem.setEnabled(e != null && e[1]);
		minutesItem.setEnabled(e != null && e[2]);
		secondsItem.setEnabled(e != null && e[3]);
		dayOfWeekItem.setEnabled(e != null && e[4]);
		dayItem.setEnabled(e != null && e[5]);
		monthItem.setEnabled(e != null && e[6]);
		yearItem.setEnabled(e != null && e[7]);
		// Cron enablement comes from the separate list and editability from ENABLES, so the two
		// are set independently: onceAMonth is enabled but not editable, and custom is both.
		cronExpressionItem.setEnabled(!ArrayUtils.contains(CRON_EXPRESSION_DISABLED_POLICY, model.valueOf("@schedulePolicy")));
		cronExpressionItem.setEditable(e != null && e[8]);
		String schedulePolicy = model.valueOf("@schedulePolicy");
		// For custom, the stored expression the user typed stays as refreshed. Any other policy
		// overwrites the shown text with the generated one, and defaultString shows a null result,
		// e.g. from everyXSeconds or from onceAWeek with no day, as an empty string. The cast
		// requires the model to be an ITrigger.
		if (!"custom".equals(schedulePolicy))
			cronExpressionItem
					.setText(StringUtils
							.defaultString(generateCronExpression((ITrigger) model)));

		// This runs last so that it overrides the enabled and editable states set above. The name
		// item uses setReadOnly while the others use setEditable.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			schedulePolicyItem.setEditable(false);
			synchronousExecution.setEditable(false);
			hoursItem.setEditable(false);
			minutesItem.setEditable(false);
			secondsItem.setEditable(false);
			dayOfWeekItem.setEditable(false);
			dayItem.setEditable(false);
			monthItem.setEditable(false);
			yearItem.setEditable(false);
			cronExpressionItem.setEditable(false);
		}

	}

	@Override
	protected boolean valuateEditablePropertySection() {
		// The section is editable only when the base check passes and the model belongs to the
		// viewer's model; a failing base check skips the second test.
		if (!super.valuateEditablePropertySection()) {
			return false;
		}
		return belongToViewerModel();
	}

	/**
	 * Builds a space-separated expression of seconds, minutes, hours, day of month, month and day
	 * of week, plus an optional year, using ? for whichever day field is unused. It returns null
	 * for the interval policies, for onceAWeek with no day, for onceAYear or specificDate with no
	 * month, and for any policy not handled here.
	 */
	private String generateCronExpression(ITrigger trigger) {
		String schedulePolicy = trigger.valueOf("@schedulePolicy");

		// All parts are read up front whatever the policy, even those the chosen branch ignores.
		int hours = trigger.numberValueOf("@hours").intValue();
		int minutes = trigger.numberValueOf("@minutes").intValue();
		int seconds = trigger.numberValueOf("@seconds").intValue();
		// indexOf returns -1 for a value not in DAY_VALUES and 0 for the empty entry, so the later
		// > 0 test rejects both.
		int dayOfWeekIndex = ArrayUtils.indexOf(DAY_VALUES,
				trigger.valueOf("@dayOfWeek"));
		int day = trigger.numberValueOf("@day").intValue();
		// month holds the index into MONTH_VALUES, which equals the calendar month number because
		// of the empty first entry; an unknown value gives -1.
		int month = ArrayUtils.indexOf(MONTH_VALUES, trigger.valueOf("@month"));
		int year = trigger.numberValueOf("@year").intValue();

		if ("everyXSeconds".equals(schedulePolicy)) {
			return null;
		} else if ("everyXMinutes".equals(schedulePolicy)) {
			return null;
		} else if ("everyXHours".equals(schedulePolicy)) {
			return null;
		} else if ("everyDay".equals(schedulePolicy)) {
			// Example: hours 8, minutes 30, seconds 0 gives "0 30 8 * * ?".
			return new StringBuilder().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(" * * ?")
					.toString();
		} else if ("onceAWeek".equals(schedulePolicy) && dayOfWeekIndex > 0) {
			// Example: 8:30:00 on mon gives "0 30 8 ? * MON"; day of month is ? because day of
			// week is set.
			return new StringBuilder().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(" ? * ")
					.append(DAY_VALUES[dayOfWeekIndex].toUpperCase())
					.toString();
		} else if ("onceAMonth".equals(schedulePolicy)) {
			// This branch has no guard, so the stored day is used as is: day 15 at 8:30:00 gives
			// "0 30 8 15 * ?".
			return new StringBuilder().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(' ')
					.append(day).append(" * ?").toString();
		} else if ("onceAYear".equals(schedulePolicy) && month > 0) {
			// Example: day 15, month mar (index 3) at 8:30:00 gives "0 30 8 15 3 ?".
			return new StringBuilder().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(' ')
					.append(day).append(' ').append(month).append(" ?")
					.toString();
		} else if ("specificDate".equals(schedulePolicy) && month > 0) {
			// Same fields as onceAYear with the stored year appended after "? ", e.g. day 1, month
			// dec (12) at 9:00:00 gives "0 0 9 1 12 ? " followed by the year.
			return new StringBuilder().append(seconds).append(' ')
					.append(minutes).append(' ').append(hours).append(' ')
					.append(day).append(' ').append(month).append(" ? ")
					.append(year).toString();
		}
		// Reached for custom, startup and the session and login policies, and for guarded branches
		// whose day or month is unset.
		return null;
	}

}
