/*
 * Exposes one Calendar as a SQL date, time and timestamp plus its calendar fields. Every getter
 * reads the calendar live, and the constructor keeps the caller's Calendar itself, so later
 * changes to it show through.
 */
package com.cyderex.units.utility.rtx.beans;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Bean of the time unit: one instant as date, time, timestamp and its calendar fields.
 */
public class TimeUnitBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Calendar calendar;

	public TimeUnitBean(Calendar calendar) {
		this.calendar = calendar;
	}

	public Date getDate() {
		// Built from the calendar's own fields and read by Date.valueOf in the JVM's default zone,
		// so it keeps the calendar's day even when the two zones differ.
		return Date.valueOf(String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay()));
	}

	public Time getTime() {
		return Time.valueOf(String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond()));
	}

	public Timestamp getTimeStamp() {
		// Unlike getDate and getTime, this is the exact instant, milliseconds included.
		return new Timestamp(calendar.getTimeInMillis());
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/** 1 = January */
	public int getMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	/** 1 = Sunday */
	public int getDayOfWeek() {
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	public int getDayOfYear() {
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	public int getWeekOfYear() {
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

	public String toString() {
		return getTimeStamp().toString();
	}
}
