/*
 * Compares analyst notes using the comment comparison logic of AbstractCommentComparator, bound to
 * the IAnalystNote type and the given compare manager.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractCommentComparator;

public final class AnalystNoteComparator extends AbstractCommentComparator {

	public AnalystNoteComparator(IMFCompareManager compareManager) {
		super(IAnalystNote.class, compareManager);
	}

}
