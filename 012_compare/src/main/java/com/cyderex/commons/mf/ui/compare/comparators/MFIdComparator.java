/*
 * Comparator that identifies an element among its siblings by the value of its id attribute, which
 * is also marked reserved so its attribute row is disabled.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class MFIdComparator extends AbstractDynamicComparator {

	public MFIdComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	public final void setElement(IMFElement elem, IProject project) {
		// For example, an element with id="a1" gets the identifier "a1".
		super.setElement(elem, project, new String[] { "id" });
	}

	public List<IPropertyDescriptor> getPropertyDescriptors() {
		List<IPropertyDescriptor> propList = super.getPropertyDescriptors();
		// Inserted at index 0 so the id row leads the inherited property list.
		propList.add(0, this.getCompareManager().getPropertyDescriptorFactory().getIdDescriptor());
		return propList;
	}

}
