/*
 * Compares the analyst notes container as a static element through MFStaticComparator, bound to
 * the IAnalystNotes type and the given manager.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;

public final class AnalystNotesComparator extends MFStaticComparator {

	public AnalystNotesComparator(IMFCompareManager compareManager) {
		super(IAnalystNotes.class, compareManager);
	}

}
