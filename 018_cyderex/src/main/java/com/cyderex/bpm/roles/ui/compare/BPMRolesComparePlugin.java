package com.cyderex.bpm.roles.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * 
 * The BPMRoles compare plugin.
 */
public final class BPMRolesComparePlugin extends AbstractUIPlugin {

	/**
	 * The BPMRoles compare plugin identifier.
	 */
	public static final String PLUGIN_ID = "com.cyderex.bpm.roles.ui.compare";

	private static BPMRolesComparePlugin plugin;

	private IMFCompareManager compareManager;

	/**
	 * Create an instance of {@link BPMRolesComparePlugin}.
	 */
	public BPMRolesComparePlugin() {
		super();
		// The instance is published statically when it is constructed. getDefault returns null
		// before that and again after stop.
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Compare colours are set up once the bundle has started and before any compare viewer is
		// created.
		MFCompareHelper.initColors();
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Get the BPMRolesComparePlugin.
	 */
	public static BPMRolesComparePlugin getDefault() {
		return plugin;
	}

	/**
	 * Get the BPMRoles compare manager.
	 */
	public IMFCompareManager getCompareManager() {
		// Created on first request and reused afterwards, so all viewers share one manager per
		// plugin instance.
		if (compareManager == null) {
			compareManager = new BPMRolesCompareManager();
		}
		return compareManager;
	}
}
