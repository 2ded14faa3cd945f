package com.cyderex.bpm.roles.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractStructureDiffViewerCreator;

/**
 * Allows to create structure diff viewer instances.
 * 
 */
public class BPMRolesStructureDiffViewerCreator extends
		MFAbstractStructureDiffViewerCreator {

	/**
	 * Create an instance of {@link BPMRolesStructureDiffViewerCreator}.
	 */
	public BPMRolesStructureDiffViewerCreator() {
		super();
	}

	/**
	 * Get the BPMRoles compare manager.
	 */
	public IMFCompareManager getCompareManager() {
		// Delegates to the plugin singleton, so this fails if the plugin has not been constructed
		// or has been stopped.
		return BPMRolesComparePlugin.getDefault().getCompareManager();
	}
}
