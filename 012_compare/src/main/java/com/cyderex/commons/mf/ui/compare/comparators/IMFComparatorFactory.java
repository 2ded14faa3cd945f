/*
 * Contract for building comparators: one root comparator for a model root, one structure
 * comparator per element, and a property comparator wrapping a structure comparator.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.core.resources.IProject;

public interface IMFComparatorFactory {
	
	IMFRootComparator createRootComparator(String idProviderKey, IMFRootElement root, IProject project, Object input);
	IMFStructureComparator create(IMFElement elem, IProject project, Object input, boolean ignoreWhiteSpace);
	IMFPropertyComparator createPropertyComparator(IMFStructureComparator comparator);
	
}
