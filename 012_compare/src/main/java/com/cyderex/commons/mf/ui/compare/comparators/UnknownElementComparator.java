/*
 * Reports no child elements and no property descriptors, so the inherited getChildren returns a
 * one-element array holding only the property node, and hasPropertyDescriptors answers false.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.Collections;
import java.util.List;

public final class UnknownElementComparator extends MFStructureComparator implements IMFUnknownComparator {

	public UnknownElementComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	public final List<IMFElement> getChildElements() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public final boolean hasPropertyDescriptors() {
		return false;
	}

	@Override
	public final List<IPropertyDescriptor> getPropertyDescriptors() {
		return Collections.EMPTY_LIST;
	}
}
