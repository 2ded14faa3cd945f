package com.cyderex.bpm.roles.ui.compare.comparators;

import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;

/**
 * 
 * The analyst notes comparator.
 */
public final class AnalystNotesComparator extends MFStaticComparator {

	/**
	 * Create an instance of {@link AnalystNotesComparator}.
	 * 
	 * @param compareManager
	 */
	public AnalystNotesComparator(IMFCompareManager compareManager) {
		// Compares the IAnalystNotes container with the shared MFStaticComparator behaviour, bound
		// to this compare manager.
		super(IAnalystNotes.class, compareManager);
	}
}
