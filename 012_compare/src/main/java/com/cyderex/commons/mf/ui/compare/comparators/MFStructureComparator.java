/*
 * Builds the compare-tree node for one model element. Its children are a property node first, then
 * one node per child element, each made by the manager's comparator factory with this node's
 * project, input and whitespace setting. Its property descriptors come from the element's
 * clipboard handler, one per attribute to copy, through createPropertyDescriptor, which subclasses
 * may replace. getPropertyDescriptorsByIds lets subclasses pick and order a subset of descriptors.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Default structure comparator: use attributes to copy as property
 * descriptors, use the registered clipboardhandler, and provides a
 * default property comparator
 * 
 */
public class MFStructureComparator extends AbstractBaseComparator
	implements IMFStructureComparator {

	public MFStructureComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	@Override
	public List<IPropertyDescriptor> getPropertyDescriptors() {
		// With no clipboard handler the list stays empty.
		List<IPropertyDescriptor> propList = Lists.newArrayList();
		AbstractMFClipboardHandler clipboardHandler = getHandler();
		if (clipboardHandler != null) {
			for (IClipboardAttributeDescriptor descr : clipboardHandler
					.getAttributesToCopy()) {
				propList.add(createPropertyDescriptor(descr));
			}
			// all other element specific properties are managed in subclasses
			// of MFStructureComparator
			return propList;
		}
		return propList;
	}

	/**
	 * Select the list of properties identified by the ids
	 * 
	 */
	protected final List<IPropertyDescriptor> getPropertyDescriptorsByIds(
			List<IPropertyDescriptor> allProperties, List<String> ids) {
		// If two descriptors share an id, the later one wins.
		Map<String, IPropertyDescriptor> map = Maps.newHashMap();
		for (IPropertyDescriptor propertyDescriptor : allProperties) {
			map.put(propertyDescriptor.getId(), propertyDescriptor);
		}
		List<IPropertyDescriptor> list = Lists.newArrayList();
		// The result follows the order of ids, and a repeated id repeats its descriptor. An
		// unknown id throws a NullPointerException with the message "Missing property <id>".
		for (String id : ids) {
			list.add(Preconditions.checkNotNull(map.get(id),
					"Missing property %s", id));
		}
		return list;
	}

	/**
	 * Default implementation of creation of specific property descriptor
	 * 
	 */
	protected IPropertyDescriptor createPropertyDescriptor(
			IClipboardAttributeDescriptor descr) {
		return getCompareManager().getPropertyDescriptorFactory()
				.createAttributeDescriptor(descr, true);
	}

	public final Object[] getChildren() {
		// Example: two child elements give an array of three, with the property node at index 0
		// and the children at indexes 1 and 2.
		List<IMFElement> childElems = getChildElements();
		int size = childElems.size();
		IMFBaseComparator[] children = new IMFBaseComparator[size + 1];
		children[0] = getPropertyComparator();

		for (int i = 0; i < size; i++) {
			children[i + 1] = getCompareManager().getComparatorFactory().create(
					childElems.get(i), getProject(), getInput(),
					isIgnoreWhiteSpace());
		}

		return children;
	}

	@Override
	public final IMFPropertyComparator getPropertyComparator() {
		// The factory is asked on each call; nothing is cached here.
		return getCompareManager().getComparatorFactory().createPropertyComparator(this);
	}
}
