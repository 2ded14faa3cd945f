/*
 * Adds a SQL date to the content unit bean, so one day of the event calendar carries its date next
 * to its rows.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.beans.BasicContentUnitBean;

import java.sql.Date;

/**
 * One day of the event calendar: the date and the rows of its events.
 */
public class DateBean extends BasicContentUnitBean {

	private static final long serialVersionUID = 1L;

	private Date date;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
