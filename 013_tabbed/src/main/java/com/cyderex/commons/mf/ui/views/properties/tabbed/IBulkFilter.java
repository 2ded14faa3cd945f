package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.jface.viewers.IFilter;

/**
 * A section filter that judges the whole selection at once instead of each element.
 */
public interface IBulkFilter extends IFilter {

	/**
	 * @param array the selected objects
	 * @param descriptor the section asked about
	 * @param typeMapper the type mapper of the contributor, may be {@code null}
	 * @return {@code true} if the section applies to the selection
	 */
	boolean select(Object[] array, ISectionDescriptor descriptor, ITypeMapper typeMapper);
}
