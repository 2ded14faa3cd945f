/*
 * Hands the shared WRCompareManager to the generic structure diff viewer creator, so both *.wr
 * viewers use one manager.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractStructureDiffViewerCreator;

/** The structure of the differences between two web model files (*.wr). */
public class WRStructureDiffViewerCreator extends MFAbstractStructureDiffViewerCreator {

	public IMFCompareManager getCompareManager() {
		return WRCompareManager.INSTANCE;
	}
}
