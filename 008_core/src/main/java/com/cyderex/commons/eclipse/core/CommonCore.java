/*
 * Keeps the single activator instance of the core helper bundle in a static field. The constructor
 * sets it and stop clears it, so static helpers can reach the bundle through getDefault while the
 * bundle runs.
 */
package com.cyderex.commons.eclipse.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the core helper plugin: gives its bundle to the helpers that log under it or look
 * up services through its context.
 */
public class CommonCore extends Plugin {

	/**
	 * The plugin id.
	 */
	public static final String PLUGIN_ID = "com.cyderex.commons.eclipse.core";

	// The shared instance.
	private static CommonCore plugin;

	/**
	 * Constructs the plugin; the platform creates the only instance.
	 */
	public CommonCore() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The field is cleared before the superclass stops, so from then on getDefault returns
		// null and Logs falls back to the Java logger.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, {@code null} outside a running platform.
	 *
	 * @return the plugin
	 */
	public static CommonCore getDefault() {
		return plugin;
	}
}
