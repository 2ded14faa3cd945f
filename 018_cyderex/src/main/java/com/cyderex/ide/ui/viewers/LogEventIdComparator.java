/*
 * Orders log events by ascending id: compare returns the first event's id minus the second's, so
 * the lower id sorts first.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.Log4jParser;

import java.util.Comparator;

class LogEventIdComparator implements Comparator<Log4jParser.LogEvent> {

	LogEventIdComparator(WRLogTablePart.WRLogTableSelectionChangedEvent event) {
		this.event = event;
	}

	final WRLogTablePart.WRLogTableSelectionChangedEvent event;

	@Override
	public int compare(Log4jParser.LogEvent o1, Log4jParser.LogEvent o2) {
		return o1.id - o2.id;
	}
}
