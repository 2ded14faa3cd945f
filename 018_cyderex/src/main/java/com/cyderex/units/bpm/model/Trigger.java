/*
 * Works out the schedule of a BPM element from its attributes. Built from an element, a trigger
 * gets a cron expression from a CronExpressionBuilder that reads every parameter and the schedule
 * policy from the element's attributes. Built from a conditional start or catch activity, it gets
 * a fixed polling expression. getCatchTimestamp turns the same attributes into a moment: a fixed
 * date for the "specificDate" policy, otherwise the base time plus a delay.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.CronExpressionBuilder;

import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class Trigger extends BPMElement {

	private String cronExpression;
	private Activity activityModel;

	protected Trigger(Element e, RTXManager rtx) throws RTXException {
		super(e, rtx);
		try {
			// Any builder failure is wrapped in an RTXException that names the trigger and its id.
			this.cronExpression = buildCronExpression();
		} catch (Exception err) {
			throw new RTXException("Unable to compute the cron expression for the trigger " + getName() + " [" + getId() + "]", err);
		}
	}

	private String buildCronExpression() {
		// The anonymous subclass routes every lookup to this element's own attributes, so the
		// builder needs no other input.
		CronExpressionBuilder b = new CronExpressionBuilder() {
			@Override
			protected String getParameterValue(String paramName) {
				return Trigger.this.getAttribute(paramName);
			}
			@Override
			protected String getSchedulePolicy() {
				return Trigger.this.getAttribute("schedulePolicy");
			}
		};
		return b.getCronExpression();
	}

	protected Trigger(Activity activityModel, RTXManager rtx) throws RTXException {
		super(activityModel.element, rtx);
		this.activityModel = activityModel;
		// Only the two conditional types get an expression; for any other activity type
		// cronExpression stays null.
		if ("startconditional".equals(activityModel.getType()) || "catchconditional".equals(activityModel.getType())) {
			// A polling frequency of 30 gives "0/30 * * * * ?", which fires at second 0 and second
			// 30 of every minute.
			this.cronExpression = new StringBuffer("0/").append(activityModel.getPollingFrequency()).append(" * * * * ?").toString();
		}
	}

	public String getCronExpression() {
		return this.cronExpression;
	}

	public Timestamp getCatchTimestamp(Timestamp baseTime) {
		Timestamp result = baseTime;
		if ("specificDate".equals(getAttribute("schedulePolicy"))) {
			String year = normalize(getAttribute("year"));
			// The month attribute is a name, matched in upper case against MONTHS; a zero-based
			// index of 0 gives month "01".
			String month = normalize(Integer.toString(CronExpressionBuilder.MONTHS.indexOf(getAttribute("month").toUpperCase()) + 1));
			String day = normalize(getAttribute("day"));
			String hour = normalize(getAttribute("hours"));
			String minutes = normalize(getAttribute("minutes"));
			String seconds = normalize(getAttribute("seconds"));
			// Timestamp.valueOf needs the form "yyyy-mm-dd hh:mm:ss", which is why each field is
			// padded first; "5" becomes "05".
			result = Timestamp.valueOf(new StringBuffer().append(year).append("-").append(month).append("-").append(day)
					.append(" ").append(hour).append(":").append(minutes).append(":").append(seconds).toString());
		} else {
			// offset the base time by the configured delay
			long newMillis = result.getTime();
			// The cast to long before multiplying keeps large day counts from overflowing int;
			// toInt gives 0 for blank input, so day 1 and hours 2 add 86,400,000 + 7,200,000 =
			// 93,600,000 ms.
			newMillis += (long) NumberUtils.toInt(getAttribute("day")) * 24 * 3600 * 1000;
			newMillis += (long) NumberUtils.toInt(getAttribute("hours")) * 3600 * 1000;
			newMillis += (long) NumberUtils.toInt(getAttribute("minutes")) * 60 * 1000;
			newMillis += (long) NumberUtils.toInt(getAttribute("seconds")) * 1000;
			result = new Timestamp(newMillis);
		}
		return result;
	}

	/**
	 * Blank gives "00", one character gets a leading zero, and longer values pass through
	 * unchanged.
	 */
	private String normalize(String v) {
		if (StringUtils.isBlank(v)) {
			return "00";
		}
		if (v.length() == 1) {
			return new StringBuffer("0").append(v).toString();
		}
		return v;
	}

	@Override
	public String toString() {
		if (this.activityModel != null) {
			// The value is taken from the current time, so delay-based triggers print a different
			// result on each call.
			return getCatchTimestamp(new Timestamp(System.currentTimeMillis())).toString();
		}
		return getCronExpression();
	}

}
