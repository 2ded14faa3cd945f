/*
 * Builds a tabbed property-sheet section for editing a scheduled trigger, and checks trigger
 * settings for errors. createControls must run first: it builds one editor item per trigger
 * attribute in a grid, and refresh later reloads them all from the selection. refresh then enables
 * only the fields the chosen schedule policy uses, looked up in ENABLES. For every policy except
 * custom, it also fills the cron field with text that generateCronExpression derives from the
 * other fields. The static valuateTrigger, with its helper checkNumRange, checks the same
 * attributes per policy and returns the first problem as a message pair, or null when the trigger
 * passes.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class TriggerPropertySection extends AbstractBPMPropertySection {

	/**
	 * Maps a schedule policy value to the editors it enables. The eight slots are, in order:
	 * hours, minutes, seconds, day of week, day, month, year and cron expression, and the last
	 * slot controls editability rather than enablement. A policy absent from the map, such as
	 * startup, gives null, and refresh then disables every slot. For example, onceAWeek turns on
	 * hours, minutes, seconds and day of week only.
	 */
	public static final Map<String,boolean[]> ENABLES = new HashMap<String, boolean[]>();

	static {
		// A blank policy gets a fresh all-false array, so every field is disabled.
		ENABLES.put("", new boolean[8]);
		ENABLES.put("everyXSeconds", new boolean[] { false, false, true, false, false, false, false, false });
		ENABLES.put("everyXMinutes", new boolean[] { false, true, false, false, false, false, false, false });
		ENABLES.put("everyXHours", new boolean[] { true, false, false, false, false, false, false, false });
		ENABLES.put("everyDay", new boolean[] { true, true, true, false, false, false, false, false });
		ENABLES.put("onceAWeek", new boolean[] { true, true, true, true, false, false, false, false });
		ENABLES.put("onceAMonth", new boolean[] { true, true, true, false, true, false, false, false });
		ENABLES.put("onceAYear", new boolean[] { true, true, true, false, true, true, false, false });
		ENABLES.put("specificDate", new boolean[] { true, true, true, false, true, true, true, false });
		ENABLES.put("custom", new boolean[] { false, false, false, false, false, false, false, true });
	}
	
	/**
	 * Parallel to POLICY_LABELS: index i of one labels index i of the other, so both arrays must
	 * be edited together and keep the same length.
	 */
	public static final String[] POLICY_VALUES = new String[] {
		"everyXSeconds",		
		"everyXMinutes",		
		"everyXHours",		
		"everyDay",		
		"onceAWeek",
		"onceAMonth", 
		"onceAYear", 
		"specificDate", 
		"startup", 
		"custom"
	};
	
	public static final String[] POLICY_LABELS = new String[] {
		"Every X Seconds",		
		"Every X Minutes",		
		"Every X Hours",		
		"Every Day",		
		"Once a Week",
		"Once a Month", 
		"Once a Year", 
		"Specific Date", 
		"Startup", 
		"Custom Cron Expression"
	};
	
	/**
	 * Index 0 is a blank entry so the combo can show no choice, and indexes 1 to 7 run from Sunday
	 * to Saturday. generateCronExpression upper-cases the stored value, so "mon" becomes MON.
	 */
	public static final String[] DAY_VALUES = new String[] {
		"",
		"sun",		
		"mon",		
		"tue",
		"wed",		 
		"thu",		
		"fri",		
		"sat"
	};
	
	public static final String[] DAY_LABELS = new String[] {
		"",
		"Sunday",		
		"Monday",		
		"Tuesday",
		"Wednesday",		 
		"Thursday",		
		"Friday",		
		"Saturday"
	};

	/**
	 * The blank at index 0 makes each month's index equal its calendar number, and
	 * generateCronExpression relies on this: indexOf of "mar" gives 3, which is written straight
	 * into the cron month field.
	 */
	public static final String[] MONTH_VALUES = new String[] {
		"",
		"jan",		
		"feb",		
		"mar",
		"apr",		 
		"may",		
		"jun",		
		"jul",
		"aug",
		"sep",
		"oct",
		"nov",
		"dec"
	};
	
	public static final String[] MONTH_LABELS = new String[] {
		"",
		"January",		
		"February",		
		"March",
		"April",		 
		"May",		
		"June",		
		"July",
		"August",
		"September",
		"October",
		"November",
		"December"
	};

	/**
	 * Each item is bound to the trigger attribute named in its constructor. All are created in
	 * createControls and stay null until it has run, so refresh must not be called earlier.
	 */
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem schedulePolicyItem;
	private TextFieldPropertyItem hoursItem;
	private TextFieldPropertyItem minutesItem;
	private TextFieldPropertyItem secondsItem;
	private ComboPropertyItem dayOfWeekItem;
	private TextFieldPropertyItem dayItem;
	private ComboPropertyItem monthItem;
	private TextFieldPropertyItem yearItem;
	private TextFieldPropertyItem cronExpressionItem;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item below receives this same count of zero.
		int externalEditorsCount = 0;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		schedulePolicyItem = new ComboPropertyItem("schedulePolicy",
				"Schedule Policy", externalEditorsCount);
		schedulePolicyItem.createControls(gridComposite, this);
		// Both default arguments point at POLICY_VALUES[3], which is everyDay.
		schedulePolicyItem.setItems(POLICY_VALUES, POLICY_LABELS,
				POLICY_VALUES[3], "", POLICY_VALUES[3]);

		hoursItem = new TextFieldPropertyItem("hours", "Hours", false, externalEditorsCount);
		hoursItem.createControls(gridComposite, this);

		minutesItem = new TextFieldPropertyItem("minutes", "Minutes", false, externalEditorsCount);
		minutesItem.createControls(gridComposite, this);

		secondsItem = new TextFieldPropertyItem("seconds", "Seconds", false, externalEditorsCount);
		secondsItem.createControls(gridComposite, this);

		dayOfWeekItem = new ComboPropertyItem("dayOfWeek", "Day of Week", externalEditorsCount);
		dayOfWeekItem.createControls(gridComposite, this);
		dayOfWeekItem.setItems(DAY_VALUES, DAY_LABELS,
				"", "", "");

		dayItem = new TextFieldPropertyItem("day", "Day", false, externalEditorsCount);
		dayItem.createControls(gridComposite, this);

		monthItem = new ComboPropertyItem("month", "Month", externalEditorsCount);
		monthItem.createControls(gridComposite, this);
		monthItem.setItems(MONTH_VALUES, MONTH_LABELS,
				"", "", "");

		yearItem = new TextFieldPropertyItem("year", "Year", false, externalEditorsCount);
		yearItem.createControls(gridComposite, this);

		cronExpressionItem = new TextFieldPropertyItem("cronExpression", "Cron Expression", false, externalEditorsCount);
		cronExpressionItem.createControls(gridComposite, this);

	}

	@Override
	protected void refresh(List<IMFElement> mfElements,
			IMFElement firstElement, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		// All items reload first, so the enablement and cron text applied below act on current
		// values and a later item refresh does not overwrite them.
		idItem.refresh(mfElements, firstElement, commonParent, null);
		nameItem.refresh(mfElements, firstElement, commonParent, null);
		schedulePolicyItem.refresh(mfElements, firstElement, commonParent, null);
		hoursItem.refresh(mfElements, firstElement, commonParent, null);
		minutesItem.refresh(mfElements, firstElement, commonParent, null);
		secondsItem.refresh(mfElements, firstElement, commonParent, null);
		dayOfWeekItem.refresh(mfElements, firstElement, commonParent, null);
		dayItem.refresh(mfElements, firstElement, commonParent, null);
		monthItem.refresh(mfElements, firstElement, commonParent, null);
		yearItem.refresh(mfElements, firstElement, commonParent, null);
		cronExpressionItem.refresh(mfElements, firstElement, commonParent, null);
		// The policy is read from the first selected element only, so with several triggers
		// selected the enablement follows the first one.
		boolean[] enabled = ENABLES.get(firstElement.valueOf("@schedulePolicy"));
		hoursItem.setEnabled(enabled != null && enabled[0]);
		minutesItem.setEnabled(enabled != null && enabled[1]);
		secondsItem.setEnabled(enabled != null && enabled[2]);
		dayOfWeekItem.setEnabled(enabled != null && enabled[3]);
		dayItem.setEnabled(enabled != null && enabled[4]);
		monthItem.setEnabled(enabled != null && enabled[5]);
		yearItem.setEnabled(enabled != null && enabled[6]);
		// The cron field is toggled through editability rather than enablement, so generated text
		// stays visible while the field is locked for non-custom policies.
		cronExpressionItem.setEditable(enabled != null && enabled[7]);
		
		// Under custom, the user's own cron text is left alone. Under any other policy the text is
		// recomputed on each refresh, and a null result clears the field: this happens for
		// interval policies, startup, or a missing day of week or month. The cast assumes the
		// first element is an ITrigger; anything else throws ClassCastException.
		if(!"custom".equals(firstElement.valueOf("@schedulePolicy"))) {
			String cronExpression = generateCronExpression((ITrigger) firstElement);
			if(cronExpression != null) {
				cronExpressionItem.setText(cronExpression);
			} else {
				cronExpressionItem.setText("");
			}
		}
		// Runs after the enablement step, so a non-editable project overrides it. The id item is
		// not touched here.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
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

	/**
	 * Builds a cron string with the fields seconds, minutes, hours, day of month, month, day of
	 * week and an optional year, using ? for the unused day field. Take hours 8, minutes 30 and
	 * seconds 0. everyDay gives "0 30 8 * * ?", and onceAWeek with mon gives "0 30 8 ? * MON".
	 * onceAYear with day 15 and mar gives "0 30 8 15 3 ?", and specificDate with year 2030 appends
	 * " 2030". The result is null for interval policies, for onceAWeek without a listed non-blank
	 * day, for onceAYear or specificDate without a listed month, and for any other policy.
	 */
	private final static String generateCronExpression(ITrigger trigger) {
		String schedulePolicy = trigger.valueOf("@schedulePolicy");
		int hours = trigger.numberValueOf("@hours").intValue();
    	int minutes = trigger.numberValueOf("@minutes").intValue();
    	int seconds = trigger.numberValueOf("@seconds").intValue();
    	// indexOf returns -1 for a value not in the array and 0 for the blank entry, so the guards
    	// below require an index greater than zero.
    	int dayOfWeekIndex = ArrayUtils.indexOf(DAY_VALUES, trigger.valueOf("@dayOfWeek"));
    	int day = trigger.numberValueOf("@day").intValue();
    	int month = ArrayUtils.indexOf(MONTH_VALUES, trigger.valueOf("@month"));
    	int year = trigger.numberValueOf("@year").intValue();

    	if("everyXSeconds".equals(schedulePolicy)) {
		    return null;
    	} else if("everyXMinutes".equals(schedulePolicy)) {
    		return null;
    	} else if("everyXHours".equals(schedulePolicy)) {
    		return null;
    	} else if("everyDay".equals(schedulePolicy)) {
    		return new StringBuilder().append(seconds).append(' ').append(minutes).append(' ').append(hours).append(" * * ?").toString();
    	} else if("onceAWeek".equals(schedulePolicy) && dayOfWeekIndex > 0 ) {
    		return new StringBuilder().append(seconds).append(' ').append(minutes).append(' ').append(hours).append(" ? * ").append(DAY_VALUES[dayOfWeekIndex].toUpperCase()).toString();
    	} else if("onceAMonth".equals(schedulePolicy)) {
    		return new StringBuilder().append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ').append(day).append(" * ?").toString();
    	} else if("onceAYear".equals(schedulePolicy) && month > 0) {
    		return new StringBuilder().append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ').append(day).append(' ').append(month).append(" ?").toString();
    	} else if("specificDate".equals(schedulePolicy) && month > 0) {
    		return new StringBuilder().append(seconds).append(' ').append(minutes).append(' ').append(hours).append(' ').append(day).append(' ').append(month).append(" ? ").append(year).toString();
    	}
	    return null;
	}
	
	
	/**
	 * Validate Trigger.
	 * 
	 * @param trigger
	 * @return the pair (error, isError) - if not null the error message is specified, else the trigger configuration is valid
	 */
	public static UnmodifiablePair<String, Boolean> valuateTrigger(IBPMElement trigger) {
		// Checks run in order, and the first failing one returns. Every pair built here carries
		// true as its second value, so callers can treat any non-null result as an error. Interval
		// policies need their one field to be at least 1, with no upper bound. Time-of-day fields
		// must be 0-59 or 0-23, day 1-31 and year 1970-2099.
		String triggerName = BPMElementLabelProvider.INSTANCE.getText(trigger);
		String schedulePolicy = trigger.valueOf("@schedulePolicy");
		String dayOfWeek = trigger.valueOf("@dayOfWeek");
		String month = trigger.valueOf("@month");
		
		UnmodifiablePair<String, Boolean> err;
		UnmodifiablePair<String, Boolean> errMsg;
		if ("everyXSeconds".equals(schedulePolicy)) {
			// Seconds
			err = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 1, null, triggerName );
			if(err != null){
				return err;
			}
		} else if ("everyXMinutes".equals(schedulePolicy)) {
			// Minutes
			err = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 1, null, triggerName );
			if(err != null){
				return err;
			}
		} else if ("everyXHours".equals(schedulePolicy)) {
			// Hours
			err = checkNumRange(trigger.valueOf("@hours"), "Hours", 1, null, triggerName );
			if(err != null){
				return err;
			}
		} else if ("everyDay".equals(schedulePolicy)) {
			// Time at day
			err = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@hours"), "Hours", 0, 23, triggerName );
			if(err != null){
				return err;
			}
		} else if ("onceAWeek".equals(schedulePolicy)) {
			// Week day and time at day
			err = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@hours"), "Hours", 0, 23, triggerName );
			if(err != null){
				return err;
			}
			// The blank test is needed because DAY_VALUES itself holds a blank entry, which
			// contains would otherwise accept.
			if(StringUtils.isBlank(dayOfWeek) || !ArrayUtils.contains(DAY_VALUES, dayOfWeek)) {
				return new UnmodifiablePair<String, Boolean>("Day of Week must be a valid day of the week for the trigger " + triggerName, true);
			}
		} else if ("onceAMonth".equals(schedulePolicy)) {
			// Month day and and time at day
			err = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@hours"), "Hours", 0, 23, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@day"), "Day", 1, 31, triggerName );
			if(err != null){
				return err;
			}
		} else if ("onceAYear".equals(schedulePolicy)) {
			// Year day, month and time of day
			err = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@hours"), "Hours", 0, 23, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@day"), "Day", 1, 31, triggerName );
			if(err != null){
				return err;
			}
			// As with the day of week, MONTH_VALUES holds a blank entry, so blankness must be
			// rejected separately.
			if(StringUtils.isBlank(month) || !ArrayUtils.contains(MONTH_VALUES, month)) {
				return new UnmodifiablePair<String, Boolean>("Month is required for the trigger " + triggerName, true);
			}
		} else if ("specificDate".equals(schedulePolicy)) {
			// Year day, month and time of day
			err = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 0, 59, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@hours"), "Hours", 0, 23, triggerName );
			if(err != null){
				return err;
			}
			err = checkNumRange(trigger.valueOf("@day"), "Day", 1, 31, triggerName );
			if(err != null){
				return err;
			}
			if(StringUtils.isBlank(month) || !ArrayUtils.contains(MONTH_VALUES, month)) {
				return new UnmodifiablePair<String, Boolean>("Month is required for the trigger " + triggerName, true);
			}
			err = checkNumRange(trigger.valueOf("@year"), "Year", 1970, 2099, triggerName);
			if(err != null){
				return err;
			}
	    } else if("relative".equals(schedulePolicy)) {
	    	// for a relative trigger, all fields are optional but at least one has to be set
	       	errMsg = checkNumRange(trigger.valueOf("@seconds"), "Seconds", 0, null, triggerName, false);
	       	// "relative" is not among POLICY_VALUES, so the combo never offers it, but stored
	       	// triggers that use it are still checked here. Each field is optional with a minimum
	       	// of 0, and the checks stop at the first error.
	       	if (errMsg == null) {
		       	errMsg = checkNumRange(trigger.valueOf("@minutes"), "Minutes", 0, null, triggerName, false);
	       	}
	       	if (errMsg == null) {
		       	errMsg = checkNumRange(trigger.valueOf("@hours"), "Hours", 0, null, triggerName, false);
	       	}
	       	if (errMsg == null) {
		       	errMsg = checkNumRange(trigger.valueOf("@day"), "Day", 0, null, triggerName, false);
	       	}
	       	if (errMsg == null) {
	       		// Blank fields count as 0 in this sum, so a trigger is rejected only when every
	       		// field is blank or zero. For example, minutes "5" with the rest blank gives delta
	       		// 5 and passes.
	       		int delta = NumberUtils.toInt(trigger.valueOf("@hours"), 0) + NumberUtils.toInt(trigger.valueOf("@minutes"), 0) + NumberUtils.toInt(trigger.valueOf("@seconds"), 0) + NumberUtils.toInt(trigger.valueOf("@day"), 0);
	       		if (delta == 0) {
	                errMsg = new UnmodifiablePair<String, Boolean>("Invalid relative time specified for the trigger " + triggerName, true);
				}
			}
	       	// Unlike the other branches, this one returns directly, giving null when the relative
	       	// trigger passes.
	       	return errMsg;
		} else if ("startup".equals(schedulePolicy)) {
			// No validation
		} else if ("custom".equals(schedulePolicy)) {
			// Validate the cron expression is present
			if(StringUtils.isEmpty(trigger.valueOf("@cronExpression"))) {
				return new UnmodifiablePair<String, Boolean>("Cron Expression is required for the trigger " + triggerName, true);
			}
		} else {
			// Reached for a blank policy or any value not handled above.
			return new UnmodifiablePair<String, Boolean>("Missing or invalid schedule policy for the trigger " + triggerName, true);
		}
		// startup, and any branch whose checks all pass, ends here as valid.
		return null;

	}

	private static UnmodifiablePair<String, Boolean> checkNumRange(String value, String valueName, Integer min, Integer max, String triggerName) {
		// Delegates with mandatory set to true, so an empty value is reported as required.
		return checkNumRange(value, valueName, min, max, triggerName, true);
	}
	/**
	 * A non-mandatory empty value leaves intValue at 0 and is still checked against min, so it
	 * passes only when min is 0 or less. A non-integer such as "1.5" is reported before any range
	 * test. With max null only the lower bound applies; otherwise both bounds are inclusive, so
	 * "60" for Seconds 0-59 yields the range message.
	 */
	private static UnmodifiablePair<String, Boolean> checkNumRange(String value, String valueName, Integer min, Integer max, String triggerName, boolean mandatory) {
		// Value is mandatory
		if(StringUtils.isEmpty(value) && mandatory) {
			return new UnmodifiablePair<String, Boolean>(valueName + " is required for the trigger " + triggerName, true);
		}
		// Value is numeric and in the valid range
		int intValue = 0;
		if(!StringUtils.isEmpty(value)) {
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return new UnmodifiablePair<String, Boolean>(valueName + " must be an integer number for the trigger " + triggerName, true);
			}
		}
		if (max == null && intValue < min) {
			return new UnmodifiablePair<String, Boolean>(valueName + " must be greater than " + min + " for the trigger " + triggerName, true);
		}
		if(max != null && ((intValue<min) || (intValue>max))) {
			return new UnmodifiablePair<String, Boolean>(valueName + " must be in the range " + min + "-" + max + " for the trigger " + triggerName, true);
		}
		return null;
	}

}
