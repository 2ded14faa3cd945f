package com.cyderex.commons.mf.contributors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.List;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Contributes clipboard attribute descriptors for model elements: one lookup works from an element
 * class, the other from an element instance.
 */
public interface IClipboardHandlerContributor extends IExecutableExtension {
	public static final String CONTRIBUTOR_NAME = "ClipboardHandlerContributor"; //$NON-NLS-1$
	
	/**
	 * Each descriptor represents an external property/containment for the
	 * specified {@link IMFElement}
	 */
	public List<IClipboardAttributeDescriptor> getAttributeDescriptors(Class<? extends IMFElement> elementToCopy);
	
	/**
	 * Each descriptor represents an external property/containment for the
	 * specified {@link IMFElement}
	 */
	public List<IClipboardAttributeDescriptor> getExternalPropertyDescriptors(IMFElement object);
}
