/*
 * Compares case values by id, as MFIdComparator does, and also reports property descriptors, with
 * a text descriptor labelled Value:.
 */
package com.cyderex.bpm.bo.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

public final class CaseValueComparator extends MFIdComparator {

	public CaseValueComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	public final boolean hasPropertyDescriptors() {
		return true;
	}

	@Override
	public final List<IPropertyDescriptor> getPropertyDescriptors() {
		List<IPropertyDescriptor> propList = super.getPropertyDescriptors();
		// The Value: descriptor, with path '.', is appended after the descriptors the superclass
		// returns.
		propList.add(getCompareManager().getPropertyDescriptorFactory().createTextDescriptor(".", "Value:", true));
		return propList;
	}

}
