package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

/**
 * Static comparator: contains children mf elements of a specific public-type
 * (title is always set)
 * 
 */
public class MFStaticComparator extends MFStructureComparator {
	// text reference
	private final String staticName;

	public MFStaticComparator(Class<? extends IMFElement> publicType,
			IMFCompareManager compareManager) {
		super(compareManager);
		staticName = getCompareManager().getCompareLabelProvider()
				.getGenericText(publicType);
		// The generic text of the type is wrapped in "$". Two types with the same generic text
		// therefore share an identifier.
		setIdentifier("$" + staticName + "$");
	}

	/**
	 * Return the static name
	 * 
	 */
	protected final String getStaticName() {
		return staticName;
	}
}
