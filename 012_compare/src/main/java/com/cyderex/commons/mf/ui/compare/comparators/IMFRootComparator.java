package com.cyderex.commons.mf.ui.compare.comparators;

import org.eclipse.ui.services.IDisposable;

/**
 * The IMFRootComparator interface is a general identifier used to indicate
 * whatever type of root comparator that can be involved in a compare
 */
public interface IMFRootComparator extends IMFBaseComparator, IDisposable {

	/**
	 * AbstractComparatorFactory sets this right after construction, before the element and input.
	 */
	void setIdProviderKey(String idProviderKey);

}
