/*
 * Hands the shared WRCompareManager to the generic content merge viewer creator, which builds the
 * *.wr side-by-side viewer from it.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractContentMergeViewerCreator;

/** The side-by-side view of a difference between two web model files (*.wr). */
public class WRContentMergeViewerCreator extends MFAbstractContentMergeViewerCreator {

	public IMFCompareManager getCompareManager() {
		return WRCompareManager.INSTANCE;
	}
}
