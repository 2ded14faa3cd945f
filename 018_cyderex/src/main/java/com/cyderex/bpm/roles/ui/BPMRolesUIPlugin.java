/*
 * Bundle activator that keeps a static reference to the running instance. The reference is set in
 * the constructor, cleared in stop and returned by getDefault, which other classes use to reach
 * the preference store. On start it attaches a log4j NullAppender to the root logger and
 * initialises preference defaults. It also hands out named dialog-settings sections, creating each
 * one on its first request.
 */
package com.cyderex.bpm.roles.ui;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class BPMRolesUIPlugin extends AbstractUIPlugin {

	/**
	 * The plugin id.
	 */
	public static final String PLUGIN_ID = "com.cyderex.bpm.roles.ui";

	/**
	 * The plugin instance.
	 */
	private static BPMRolesUIPlugin plugin;
	
	/**
	 * Returns the plugin.
	 * 
	 * @return The plugin instance
	 */
	public static BPMRolesUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * The constructor
	 */
	public BPMRolesUIPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		Logger.getRootLogger().addAppender(new NullAppender());
		super.start(context);
		BPMRolesUIPreferenceConstants.initializeDefaultValues(getPreferenceStore());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * @param dialogSettingsKey
	 * @return the dialog settings in a section named dialogSettingsKey
	 */
	public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
		IDialogSettings globalSettings = getDialogSettings();
		IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
		if (settings == null) {
			settings = globalSettings.addNewSection(dialogSettingsKey);
		}
		return settings;
	}
}
