package com.cyderex.bpm.roles.ui.compare.comparators;

import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;

/**
 * The project documentation comparator.
 */
public final class ProjectDocumentationComparator extends MFStaticComparator {

	/**
	 * Create an instance of {@link ProjectDocumentationComparator}.
	 * 
	 * @param compareManager
	 */
	public ProjectDocumentationComparator(IMFCompareManager compareManager) {
		// Compares the IProjectDocumentation element with the shared MFStaticComparator behaviour,
		// bound to this compare manager.
		super(IProjectDocumentation.class, compareManager);
	}
}
