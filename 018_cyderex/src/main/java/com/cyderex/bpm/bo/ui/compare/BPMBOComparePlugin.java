/*
 * Bundle activator that holds a static reference to its instance from construction until stop,
 * initialises the shared compare colours on start, and lazily creates the compare manager that
 * both viewer creators fetch.
 */
package com.cyderex.bpm.bo.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public final class BPMBOComparePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.cyderex.bpm.bo.ui.compare";

	private static BPMBOComparePlugin plugin;
	private IMFCompareManager compareManager;

	public BPMBOComparePlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		MFCompareHelper.initColors();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BPMBOComparePlugin getDefault() {
		return plugin;
	}

	public IMFCompareManager getCompareManager() {
		// Created on first request and reused afterwards, so both viewer creators share one
		// manager.
		if (compareManager == null) {
			compareManager = new BPMBOCompareManager();
		}
		return this.compareManager;
	}
}
