/*
 * Handles sub-units on the clipboard and offers two lookups. One returns the copied attributes
 * that hold id references, filtered from the attributes to copy. The other builds an XPath that
 * finds the sibling elements an autocomplete field can depend on.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.ISubUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler of the sub-units (fields, selectors, conditions, ...).
 */
public class SubUnitClipboardHandler extends AbstractSubUnitClipboardHandler {

	public SubUnitClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, ISubUnit.class);
	}

	/** The copied attributes that refer to other elements by id. */
	public List<ClipboardIdRefsAttributeDescriptor> getIdRefsAttributeDescriptors() {
		List<ClipboardIdRefsAttributeDescriptor> descriptors = new ArrayList<ClipboardIdRefsAttributeDescriptor>();
		for (IClipboardAttributeDescriptor descriptor : getAttributesToCopy()) {
			// Only descriptors of the id-refs kind are kept, in the order getAttributesToCopy
			// gives them. An empty result means no copied attribute refers to other elements.
			if (descriptor instanceof ClipboardIdRefsAttributeDescriptor) {
				descriptors.add((ClipboardIdRefsAttributeDescriptor) descriptor);
			}
		}
		return descriptors;
	}

	/**
	 * The fields an autocomplete field may depend on: the other sub-units with an id of the same
	 * unit, relative to the field.
	 */
	public static String getAjaxAutocompleteDependingXPath(IMFElement model) {
		// Evaluated from the field, .. is its parent, so the path selects the parent's other
		// children. string(@id) != '' keeps only those with a non-empty id, and Link, OKLink,
		// KOLink and VRules children are excluded by element name.
		return "../*[@id != '" + model.valueOf("@id") + "' and string(@id) != '' and not(self::Link or self::OKLink or self::KOLink or self::VRules)]";
	}
}
