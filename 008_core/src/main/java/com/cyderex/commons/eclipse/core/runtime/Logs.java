/*
 * Routes every logError and logWarning overload into one method. That method builds a status and
 * sends it either to the platform log of a bundle or to a Java logger.
 */
package com.cyderex.commons.eclipse.core.runtime;

import com.cyderex.commons.eclipse.core.CommonCore;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Writes errors and warnings to the log of a bundle. Without a bundle (or outside a running
 * platform) the entry goes to the log of this plugin, else to the Java logger.
 */
public final class Logs {

	/**
	 * The logger is named after the class, so a handler added under the same name receives the
	 * fallback entries.
	 */
	private static final Logger LOGGER = Logger.getLogger(Logs.class.getName());

	private Logs() {
	}

	public static void logError(String message) {
		log(IStatus.ERROR, null, message, null);
	}

	public static void logError(String message, @Nullable Bundle bundle) {
		log(IStatus.ERROR, null, message, bundle);
	}

	public static void logError(Throwable t, @Nullable Bundle bundle) {
		log(IStatus.ERROR, t, null, bundle);
	}

	public static void logError(@Nullable Throwable t, @Nullable String message, @Nullable Bundle bundle) {
		log(IStatus.ERROR, t, message, bundle);
	}

	public static void logWarning(String message) {
		log(IStatus.WARNING, null, message, null);
	}

	public static void logWarning(String message, @Nullable Bundle bundle) {
		log(IStatus.WARNING, null, message, bundle);
	}

	public static void logWarning(Throwable t, @Nullable Bundle bundle) {
		log(IStatus.WARNING, t, null, bundle);
	}

	public static void logWarning(@Nullable Throwable t, @Nullable String message, @Nullable Bundle bundle) {
		log(IStatus.WARNING, t, message, bundle);
	}

	private static void log(int severity, @Nullable Throwable t, @Nullable String message, @Nullable Bundle bundle) {
		// The status is built from the caller's bundle before the fallback below, so its plugin id
		// is that bundle's symbolic name or PLUGIN_ID.
		IStatus status = Statuses.newStatus(severity, t, message, bundle);
		// Without a bundle, the entry goes under this plugin while the plugin is active.
		if (bundle == null && CommonCore.getDefault() != null) {
			bundle = CommonCore.getDefault().getBundle();
		}
		if (bundle != null && Platform.isRunning()) {
			Platform.getLog(bundle).log(status);
		} else {
			// Only ERROR maps to SEVERE; every other severity becomes WARNING. Outside the
			// platform, logError(e, "failed", null) logs "[com.cyderex.commons.eclipse.core]
			// failed" at SEVERE with e attached.
			LOGGER.log(severity == IStatus.ERROR ? Level.SEVERE : Level.WARNING,
					"[" + status.getPlugin() + "] " + status.getMessage(), t);
		}
	}
}
