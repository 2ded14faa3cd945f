/*
 * A dynamic comparator whose setElement hands the element and project to the inherited setElement
 * with the fixed attribute list holding only name; the manager is passed straight to the parent
 * constructor.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

/**
 * The name comparator: simply compares the name of any element
 * 
 */
public final class NameDynamicComparatorName extends AbstractDynamicComparator {

	public NameDynamicComparatorName(IMFCompareManager compareManager) {
		super(compareManager);
	}

	/**
	 * Whatever the element, the comparison is always limited to the "name" attribute.
	 */
	public void setElement(IMFElement elem, IProject project) {
		super.setElement(elem, project, new String[] { "name" });
	}
}
