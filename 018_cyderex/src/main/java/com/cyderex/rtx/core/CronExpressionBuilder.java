/*
 * Turns a schedule policy and its parameter values, both supplied by a subclass through the two
 * abstract getters, into a Quartz cron string of the form "seconds minutes hours day month weekday
 * [year]". getCronExpression reads the policy and then asks only for the parameters that policy
 * uses. The helpers number and month turn raw values into field text, falling back to defaults
 * when a value is missing or unreadable.
 */
package com.cyderex.rtx.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Builds the Quartz cron expression of a job or timer from its schedule policy and the
 * values of its parameters (seconds, minutes, hours, day, month, year, weekDay; missing
 * numbers are 0):
 * once (at the given date and time), hourly, daily, weekly (on weekDay), monthly (on day),
 * yearly (on day and month), cron (the parameter "cronExpression" as it is).
 */
public abstract class CronExpressionBuilder {

	/** The month names Quartz knows, January first. */
	public static final List MONTHS = Collections.unmodifiableList(Arrays.asList(new String[] {"JAN", "FEB", "MAR",
			"APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"}));

	protected abstract String getSchedulePolicy();

	protected abstract String getParameterValue(String parameter);

	/**
	 * Trims and parses the value, and missing or non-numeric text becomes 0: " 7 " gives "7" and
	 * "x" gives "0".
	 */
	private String number(String parameter) {
		return String.valueOf(NumberUtils.toInt(StringUtils.trim(getParameterValue(parameter)), 0));
	}

	/** A month name or number (1 = January) as Quartz's name. */
	private String month() {
		// Accepts a number from 1 to 12 or a name whose first three letters Quartz knows: "3"
		// gives "MAR" and "march" gives "MAR", while "13" or a missing value gives "JAN".
		String m = StringUtils.upperCase(StringUtils.trim(getParameterValue("month")));
		if (m == null) {
			return "JAN";
		}
		int n = NumberUtils.toInt(m, 0);
		if (n >= 1 && n <= 12) {
			return (String) MONTHS.get(n - 1);
		}
		return m.length() >= 3 && MONTHS.contains(m.substring(0, 3)) ? m.substring(0, 3) : "JAN";
	}

	/**
	 * @return the cron expression, null for an unknown policy
	 */
	public String getCronExpression() {
		String policy = StringUtils.trim(getSchedulePolicy());
		String time = number("seconds") + " " + number("minutes") + " ";
		// "cron" returns the parameter trimmed, or null when it is blank; a null or unknown policy
		// matches no branch and ends in null.
		if ("cron".equalsIgnoreCase(policy)) {
			return StringUtils.trimToNull(getParameterValue("cronExpression"));
		} else if ("once".equalsIgnoreCase(policy)) {
			return time + number("hours") + " " + number("day") + " " + month() + " ? " + number("year");
		} else if ("hourly".equalsIgnoreCase(policy)) {
			// Fires every hour at the given minute and second, e.g. minutes 30 and no seconds give
			// "0 30 * * * ?".
			return time + "* * * ?";
		} else if ("daily".equalsIgnoreCase(policy)) {
			return time + number("hours") + " * * ?";
		} else if ("weekly".equalsIgnoreCase(policy)) {
			String wd = StringUtils.upperCase(StringUtils.trimToNull(getParameterValue("weekDay")));
			// Text longer than three characters is cut to three letters unless it is numeric:
			// "Tuesday" gives "TUE", "3" stays "3", and no value gives "MON". Day-of-month is "?"
			// because Quartz takes only one of the two day fields.
			return time + number("hours") + " ? * " + (wd == null ? "MON" : wd.length() > 3 && !StringUtils.isNumeric(wd) ? wd.substring(0, 3) : wd);
		} else if ("monthly".equalsIgnoreCase(policy)) {
			return time + number("hours") + " " + number("day") + " * ?";
		} else if ("yearly".equalsIgnoreCase(policy)) {
			return time + number("hours") + " " + number("day") + " " + month() + " ?";
		}
		return null;
	}
}
