package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

/**
 * The IMFStructureComparator is the base interface for the comparators of the
 * elements of the compare tree
 */
public interface IMFStructureComparator extends IMFBaseComparator   {

	/**
	 * Can be called only once and only with a non-null value; equals and hashCode depend on it.
	 */
	void setIdentifier(String newIdentifier);

	/**
	 * Returns null while no element is set.
	 */
	AbstractMFClipboardHandler getHandler();

	IMFPropertyComparator getPropertyComparator();

	boolean hasPropertyDescriptors();

	List<IPropertyDescriptor> getPropertyDescriptors();

	List<IMFElement> getChildElements();

}
