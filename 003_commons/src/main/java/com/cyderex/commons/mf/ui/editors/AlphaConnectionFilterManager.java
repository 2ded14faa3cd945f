/*
 * Keeps a bit set of connection filter flags for one alpha figure manager, read lazily from a
 * resource marker and written back through AlphaConnectionFilterMarkerManager. Every setter
 * funnels into changeFilter, which flips one mask bit and passes the result to the private
 * setFilterValue. Only a real change notifies listeners and then persists the filters of the whole
 * multi-editor. Queries test single bits of the cached value.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class AlphaConnectionFilterManager {
	/**
	 * Each mask is a distinct bit, so several flags combine in one int; e.g. ACTIVE_FILTER with
	 * SHOW_OUTGOING is 1 | 4 = 5.
	 */
	public static enum Filter {
		ACTIVE_FILTER(1),
		SHOW_INCOMING(2),
		SHOW_OUTGOING(4),
		HIDE_TRANSPORT(8);
		public final int mask;
		private Filter(int mask) {
			this.mask = mask;
		}
	}
	
	/**
	 * Null means not yet loaded; getFilterValue fills it on first read and never sets it back to
	 * null.
	 */
	private Integer filterValue = null; 
	private AlphaFigureManager alphaFigureManager;

	public AlphaConnectionFilterManager(AlphaFigureManager alphaFigureManager) {
		this.alphaFigureManager = alphaFigureManager;
		if (this.alphaFigureManager == null) {
			throw new NullPointerException();
		}
	}
	
	public void dispose() {
		alphaFigureManager = null;
		filterChangedListeners.clear();
	}
	
	public final int setActiveFilter(boolean flag) {
		return changeFilter(Filter.ACTIVE_FILTER, flag);
	}
	
	public final int setShowIncomingFilter(boolean flag) {
		return changeFilter(Filter.SHOW_INCOMING, flag);
	}
	
	public final int setShowOutgoingFilter(boolean flag) {
		return changeFilter(Filter.SHOW_OUTGOING, flag);
	}
	
	public final int setHideTransportFilter(boolean flag) {
		return changeFilter(Filter.HIDE_TRANSPORT, flag);
	}
	
	/**
	 * Returns the value after the change. Starting from 5, turning ACTIVE_FILTER off gives 5 & ~1
	 * = 4, and turning SHOW_INCOMING on gives 5 | 2 = 7.
	 */
	public final int changeFilter(Filter filter, boolean flag) {
		int oldFilterValue = getFilterValue();
		int newFilterValue = oldFilterValue;
		if (flag) {
			newFilterValue |= filter.mask;
		} else {
			newFilterValue &= ~filter.mask;
		}
		
		setFilterValue(newFilterValue, filter, flag);
		return getFilterValue();
	}
	
	final void setFilterValue(int newFilterValue) {
		setFilterValue(newFilterValue, null, true);
	}
	
	private final void setFilterValue(int newFilterValue, Filter filter, boolean flag) {
		int oldFilterValue = getFilterValue();
		this.filterValue = newFilterValue;
		// Equal values skip both notification and persisting, so reapplying the current state
		// writes no marker.
		if (oldFilterValue != newFilterValue) {
			FilterChangedEvent event = new FilterChangedEvent(filter, flag, oldFilterValue, newFilterValue);
			notifyFilterChanged(event);
			// Persisting runs after listeners are told. A failure is logged rather than thrown, so
			// the in-memory value stays changed even if the marker is not written.
			try {
				MFMultiEditor multiEditor = this.alphaFigureManager.getGraphEditor().getMultiEditor();
				org.eclipse.core.runtime.Assert.isNotNull(multiEditor);
				AlphaConnectionFilterMarkerManager.saveFilters(multiEditor);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	public final boolean isActiveFilter() {
		return isTurnedOnFilter(Filter.ACTIVE_FILTER);
	}
	
	public final boolean isShowIncomingFilter() {
		return isTurnedOnFilter(Filter.SHOW_INCOMING);
	}
	
	public final boolean isShowOutgoingFilter() {
		return isTurnedOnFilter(Filter.SHOW_OUTGOING);
	}
	
	public final boolean isHideTransportFilter() {
		return isTurnedOnFilter(Filter.HIDE_TRANSPORT);
	}
	
	public final boolean isTurnedOnFilter(Filter filter) {
		int filterValue = getFilterValue();
		if ((filterValue & filter.mask) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The marker is read only on the first call. A failed read is logged and the value falls back
	 * to 0, which is then cached, so no later call retries.
	 */
	final int getFilterValue() {
		if (filterValue == null) {
			try {
				MFGraphEditor graphEditor = this.alphaFigureManager.getGraphEditor();
				filterValue = AlphaConnectionFilterMarkerManager.getFilterValue(graphEditor);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
		
		if (filterValue == null) {
			filterValue = 0;
		}
		
		return filterValue;
	}
	
	private final List<IFilterChangedListener> filterChangedListeners = new ArrayList<IFilterChangedListener>();
	public final void addFilterChangedListener(IFilterChangedListener listener) {
		if (filterChangedListeners != null && listener != null && !filterChangedListeners.contains(listener)) {
			filterChangedListeners.add(listener);
		}
	}
	
	public final void removeFilterChangedListener(IFilterChangedListener listener) {
		if (filterChangedListeners != null && listener != null && filterChangedListeners.contains(listener)) {
			filterChangedListeners.remove(listener);
		}
	}
	
	private final void notifyFilterChanged(FilterChangedEvent event) {
		// Iterates a copy so listeners may add or remove listeners during the callback; a throwing
		// listener is logged and the rest still run.
		for (IFilterChangedListener listener : new ArrayList<IFilterChangedListener>(filterChangedListeners)) {
			try {
				listener.filterChanged(event);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
	
	public static interface IFilterChangedListener {
		void filterChanged(FilterChangedEvent event);
	}
	
	public static final class FilterChangedEvent {
		
		private final Filter filter;
		private final boolean flag;
		public final int oldValue;
		public final int newValue;
		private String asString;
		
		private FilterChangedEvent(Filter filter, boolean flag, int oldValue, int newValue) {
			this.filter = filter;
			this.flag = flag;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
		
		@Override
		public String toString() {
			if (this.asString == null) {
				this.asString = super.toString();
			}
			return this.asString;
		}
	}

	/**
	 * Renders the bits in binary, left-padded to four digits with one digit per filter; e.g. 5
	 * gives "0101".
	 */
	public static final String filterValueAsString(int filterValue) {
		return StringUtils.leftPad(Integer.toBinaryString(filterValue), 4, "0");
	}
}
