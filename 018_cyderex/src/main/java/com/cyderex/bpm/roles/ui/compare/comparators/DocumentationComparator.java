package com.cyderex.bpm.roles.ui.compare.comparators;

import com.cyderex.bpm.roles.model.IDocumentation;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractCommentComparator;

/**
 * 
 * The documentation comparator.
 */
public final class DocumentationComparator extends AbstractCommentComparator {

	/**
	 * Create an instance of {@link DocumentationComparator}.
	 * 
	 * @param compareManager
	 */
	public DocumentationComparator(IMFCompareManager compareManager) {
		// Applies the comment comparison of AbstractCommentComparator to IDocumentation elements
		// in the roles model.
		super(IDocumentation.class, compareManager);
	}
}
