/*
 * Compares business objects as static elements through MFStaticComparator, bound to the IBO type
 * and the given manager.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;

public final class BOComparator extends MFStaticComparator {

	public BOComparator(IMFCompareManager compareManager) {
		super(IBO.class, compareManager);
	}

}
