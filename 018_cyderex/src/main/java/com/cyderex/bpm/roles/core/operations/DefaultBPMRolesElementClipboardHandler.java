/*
 * Falls back for roles elements that have no handler of their own. It has no public type, no child
 * node types and no attributes to copy. It refuses both deletion and cutting for any element.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultBPMRolesElementClipboardHandler extends
		AbstractBPMRolesClipboardHandler {

	/**
	 * Both static collections stay empty; the handler returns them as they are.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	public DefaultBPMRolesElementClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		// Passes null as the public type, so this handler is not tied to one element type.
		super(handlers, null);
	}

	/**
	 * For the elements of another process model (bpmsignal) that have no handler of their own.
	 */
	protected DefaultBPMRolesElementClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, String modelId) {
		super(handlers, null, modelId);
	}

	/**
	 * Returns false for any element and selection.
	 */
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		return false;
	}

	/**
	 * Returns false for any element and set, so cutting is refused as well.
	 */
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

}
