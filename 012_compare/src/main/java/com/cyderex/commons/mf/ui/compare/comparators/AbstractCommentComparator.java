/*
 * Comparator that always reports property descriptors and adds one text row labelled with the
 * generic text of its public type, read once from the label provider when constructed.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

public abstract class AbstractCommentComparator extends MFStaticComparator {
	
	private final String staticName;
	
	public AbstractCommentComparator(Class<? extends IMFElement> publicType, IMFCompareManager compareManager) {
		super(publicType, compareManager);
		staticName = getCompareManager().getCompareLabelProvider().getGenericText(publicType);
	}

	public final boolean hasPropertyDescriptors() {
		return true;
	}

	@Override
	public final List<IPropertyDescriptor> getPropertyDescriptors() {
		List<IPropertyDescriptor> propList = super.getPropertyDescriptors();
		// Appended after the inherited descriptors, so the text row for the path "." comes last,
		// labelled for example "Note:" when the generic text is "Note".
		propList.add(getCompareManager().getPropertyDescriptorFactory().createTextDescriptor(".", staticName + ":", true));
		return propList;
	}

}
