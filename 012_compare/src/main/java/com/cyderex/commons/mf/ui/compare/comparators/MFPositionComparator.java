/*
 * Identifies an element by qualified name and zero-based index among same-named siblings, e.g.
 * "item[2]" for the third item under its parent.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

public final class MFPositionComparator extends AbstractDynamicComparator {

	public MFPositionComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}
	
	@Override
	public final void setElement(IMFElement elem, IProject project) {
		super.setElement(elem, project, new String[] { POSITION });
	}

}
