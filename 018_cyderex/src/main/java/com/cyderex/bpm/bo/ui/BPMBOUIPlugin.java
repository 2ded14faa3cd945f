/*
 * Plug-in activator that keeps its single instance in a static field for getDefault, fills in
 * preference defaults on start, and hands out named dialog settings sections.
 */
package com.cyderex.bpm.bo.ui;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Entry point for UI plug-in.
 * 
 */
public class BPMBOUIPlugin extends AbstractUIPlugin {
	/** Plug-in ID */
	public static final String PLUGIN_ID = "com.cyderex.bpm.bo.ui";
	
	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null before construction
	 * or after stop.
	 */
	private static BPMBOUIPlugin plugin;

	public BPMBOUIPlugin() {
		super();
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// A NullAppender is added to the log4j root logger before the framework start runs.
		Logger.getRootLogger().addAppender(new NullAppender());
		super.start(context);
		BPMBOUIPreferenceConstants.initializeDefaultValues(getPreferenceStore());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BPMBOUIPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the named section, creating and adding it on first use so repeated calls share the
	 * same section.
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
