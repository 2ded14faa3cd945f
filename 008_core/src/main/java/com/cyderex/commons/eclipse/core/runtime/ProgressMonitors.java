/*
 * Replaces null progress monitors with monitors that ignore all calls, so callers can pass the
 * result on without null checks.
 */
package com.cyderex.commons.eclipse.core.runtime;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Progress monitor helpers.
 */
public final class ProgressMonitors {

	private ProgressMonitors() {
	}

	/**
	 * Returns the monitor itself, or a monitor that ignores everything when it is {@code null}.
	 */
	public static IProgressMonitor monitorFor(@Nullable IProgressMonitor monitor) {
		return monitor == null ? emptyMonitor() : monitor;
	}

	/**
	 * Returns a new monitor that ignores everything.
	 */
	public static IProgressMonitor emptyMonitor() {
		return new NullProgressMonitor();
	}

	/**
	 * Returns a monitor that covers {@code ticks} units of work of its parent ({@code null} gives an
	 * empty monitor).
	 */
	@SuppressWarnings("deprecation")
	public static IProgressMonitor subMonitorFor(@Nullable IProgressMonitor monitor, int ticks) {
		// Wrapping a monitor that ignores everything would track nothing, so a fresh empty monitor
		// is returned instead.
		if (monitor == null || monitor instanceof NullProgressMonitor) {
			return emptyMonitor();
		}
		// SubProgressMonitor is deprecated, hence the suppressed warning; as the child's work
		// proceeds, the parent is charged up to ticks units.
		return new SubProgressMonitor(monitor, ticks);
	}
}
