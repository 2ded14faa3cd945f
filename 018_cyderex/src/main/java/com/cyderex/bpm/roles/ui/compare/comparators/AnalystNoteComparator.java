package com.cyderex.bpm.roles.ui.compare.comparators;

import com.cyderex.bpm.roles.model.IAnalystNote;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractCommentComparator;

/**
 * 
 * The analyst note comparator.
 */
public final class AnalystNoteComparator extends AbstractCommentComparator {

	/**
	 * Create an instance of {@link AnalystNoteComparator}.
	 * 
	 * @param compareManager
	 */
	public AnalystNoteComparator(IMFCompareManager compareManager) {
		// Applies the comment comparison of AbstractCommentComparator to IAnalystNote elements in
		// the roles model.
		super(IAnalystNote.class, compareManager);
	}
}
