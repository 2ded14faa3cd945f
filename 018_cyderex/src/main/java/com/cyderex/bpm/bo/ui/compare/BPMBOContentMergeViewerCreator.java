/*
 * Supplies the content merge viewer with the plugin's shared compare manager, which is reachable
 * only while the plugin instance is active.
 */
package com.cyderex.bpm.bo.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractContentMergeViewerCreator;

public class BPMBOContentMergeViewerCreator extends MFAbstractContentMergeViewerCreator {

	public IMFCompareManager getCompareManager() {
		return BPMBOComparePlugin.getDefault().getCompareManager();
	}

}
