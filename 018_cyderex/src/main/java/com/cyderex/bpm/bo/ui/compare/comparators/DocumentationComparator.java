/*
 * Compares documentation elements using the comment comparison logic of AbstractCommentComparator,
 * bound to the IDocumentation type and the given compare manager.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.bpm.bo.model.IDocumentation;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractCommentComparator;

public final class DocumentationComparator extends AbstractCommentComparator {

	public DocumentationComparator(IMFCompareManager compareManager) {
		super(IDocumentation.class, compareManager);
	}

}
