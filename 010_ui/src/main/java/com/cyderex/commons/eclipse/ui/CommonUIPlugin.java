/*
 * Keeps the single UI helper activator in a static field, set by the constructor and cleared on
 * stop. getDefault supplies the dialog settings the filtered list dialog uses and returns null
 * outside a running workbench.
 */
package com.cyderex.commons.eclipse.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the UI helper plugin: its bundle is the one the helpers log under, and its dialog
 * settings keep the bounds of the helper dialogs.
 */
public class CommonUIPlugin extends AbstractUIPlugin {

	/**
	 * The plugin id.
	 */
	public static final String PLUGIN_ID = "com.cyderex.commons.eclipse.ui";

	// The shared instance.
	private static CommonUIPlugin plugin;

	/**
	 * Constructs the plugin; the platform creates the only instance.
	 */
	public CommonUIPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The field is cleared before the superclass stops, so the filtered list dialog then falls
		// back to settings that are not kept.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, {@code null} outside a running platform.
	 *
	 * @return the plugin
	 */
	public static CommonUIPlugin getDefault() {
		return plugin;
	}
}
