/*
 * Creates IStatus values whose plugin id comes from a bundle, falling back to this plugin's id,
 * and whose message falls back to that of the exception.
 */
package com.cyderex.commons.eclipse.core.runtime;

import com.cyderex.commons.eclipse.core.CommonCore;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Builds {@link IStatus} values.
 */
public final class Statuses {

	private Statuses() {
	}

	/**
	 * Returns an error status of the bundle (this plugin's id when {@code null}). A {@code null}
	 * message takes the message of the exception.
	 */
	public static IStatus getErrorStatus(@Nullable Throwable t, @Nullable String message, @Nullable Bundle bundle) {
		return newStatus(IStatus.ERROR, t, message, bundle);
	}

	/**
	 * Returns {@link Status#OK_STATUS} when {@code ok}, else a plain error status with no message.
	 */
	public static IStatus toOkErrorStatus(boolean ok) {
		return ok ? Status.OK_STATUS : new Status(IStatus.ERROR, CommonCore.PLUGIN_ID, "");
	}

	static IStatus newStatus(int severity, @Nullable Throwable t, @Nullable String message, @Nullable Bundle bundle) {
		if (message == null && t != null) {
			// The localized message comes first, else toString: an exception with no message, such
			// as new NullPointerException(), gives java.lang.NullPointerException.
			message = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString();
		}
		// A bundle without a symbolic name also falls back to PLUGIN_ID.
		String pluginId = bundle != null && bundle.getSymbolicName() != null ? bundle.getSymbolicName()
				: CommonCore.PLUGIN_ID;
		// The message is never null; with neither a message nor an exception it is empty.
		return new Status(severity, pluginId, message == null ? "" : message, t);
	}
}
