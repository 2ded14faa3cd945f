package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

/**
 * The IMFPropertyComparator interface is the comparator of the properties
 * of an element involved in a compare
 */
public interface IMFPropertyComparator extends IMFBaseComparator {

	List<IPropertyDescriptor> getPropertyDescriptors();

	String getComparatorContents();
	
	String[] getComparatorContentsAsArray();


}
