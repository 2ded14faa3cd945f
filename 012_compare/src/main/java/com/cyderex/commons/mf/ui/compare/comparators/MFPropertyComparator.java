/*
 * Presents the properties of one structure comparator's element as a single leaf node in the
 * compare tree, named "Properties" and shown with the properties image. The constructor copies the
 * element, project and input from the given structure comparator and takes its descriptor list
 * once, through MFCompareHelper. Both contents methods then read each descriptor's value from that
 * element and project again on every call.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper;
import com.cyderex.commons.mf.ui.compare.MFCompareImages;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.graphics.Image;

public final class MFPropertyComparator extends AbstractBaseComparator
	implements IMFPropertyComparator {
	/**
	 * Fixed at construction; its order sets the order of values in both contents methods.
	 */
	private List<IPropertyDescriptor> propDescriptors;

	public MFPropertyComparator(IMFStructureComparator comparator,
			IMFCompareManager compareManager) {
		super(compareManager);
		setIdentifier("$PROPERTY$");
		setElement(comparator.getElement(), comparator.getProject());
		setInput(comparator.getInput());
		propDescriptors = MFCompareHelper
				.getPropertyDescriptorsWithIgnoreWhiteSpace(comparator);
	}

	@Override
	public final List<IPropertyDescriptor> getPropertyDescriptors() {
		return propDescriptors;
	}

	/**
	 * No children, so this node is always a leaf.
	 */
	public final Object[] getChildren() {
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	@Override
	public final String getName() {
		return "Properties";
	}

	@Override
	public final Image getImage() {
		return MFCompareImages.get(MFCompareImages.Key.PROPERTIES);
	}

	/**
	 * Ends each value in getComparatorContents so that shifted value boundaries change the result:
	 * "ab","c" and "a","bc" give different strings.
	 */
	private static final char CONTENTS_SEP = (char) 1;

	@Override
	public final String getComparatorContents() {
		// One value plus separator per descriptor; with no descriptors the result is the empty
		// string.
		StringBuffer sb = new StringBuffer();
		for (IPropertyDescriptor propDescriptor : propDescriptors) {
			sb.append(propDescriptor.getContent(getElement(), getProject()));
			sb.append(CONTENTS_SEP);
		}
		return sb.toString();
	}

	@Override
	public final String[] getComparatorContentsAsArray() {
		// Same order as the descriptor list, one entry per descriptor, with no separators.
		int size = propDescriptors.size();
		String[] res = new String[size];

		for (int i = 0; i < size; i++) {
			IPropertyDescriptor propDescriptor = propDescriptors.get(i);
			res[i] = propDescriptor.getContent(getElement(), getProject());
		}

		return res;
	}
}
