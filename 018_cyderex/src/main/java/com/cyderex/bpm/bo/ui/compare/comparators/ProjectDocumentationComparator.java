/*
 * Compares project documentation as a static element through MFStaticComparator, bound to the
 * IProjectDocumentation type and the given compare manager.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;

public final class ProjectDocumentationComparator extends MFStaticComparator {

	public ProjectDocumentationComparator(IMFCompareManager compareManager) {
		super(IProjectDocumentation.class, compareManager);
	}

}
