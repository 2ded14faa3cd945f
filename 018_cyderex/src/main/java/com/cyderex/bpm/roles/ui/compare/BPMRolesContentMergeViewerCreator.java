package com.cyderex.bpm.roles.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractContentMergeViewerCreator;

/**
 * Allows to create content merge viewer instances.
 * 
 */
public class BPMRolesContentMergeViewerCreator extends
		MFAbstractContentMergeViewerCreator {

	/**
	 * Create an instance of {@link BPMRolesContentMergeViewerCreator}.
	 */
	public BPMRolesContentMergeViewerCreator() {
	}

	/**
	 * Get the BPMRoles compare manager.
	 */
	public IMFCompareManager getCompareManager() {
		// Requires the plugin to be active, because getDefault is null before construction and
		// after stop.
		return BPMRolesComparePlugin.getDefault().getCompareManager();
	}
}
