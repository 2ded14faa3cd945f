/*
 * Deferred task that re-sorts the log table. When run, it asks the sort listener's table part to
 * sort by the remembered column, passing null and true.
 */
package com.cyderex.ide.ui.viewers;

import org.eclipse.swt.widgets.TreeColumn;

class SortListenerRunnable implements Runnable {

	final WRLogTablePart._SortListener listener;

	private final TreeColumn currentColumn;

	SortListenerRunnable(WRLogTablePart._SortListener sortListener,
			TreeColumn currentColumn) {
		this.listener = sortListener;
		this.currentColumn = currentColumn;
	}

	@Override
	public void run() {
		this.listener.logTablePart.sortByTreeColumn(this.currentColumn, null,
				true);
	}
}
