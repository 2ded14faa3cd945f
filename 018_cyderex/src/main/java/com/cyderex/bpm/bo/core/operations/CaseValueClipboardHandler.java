/*
 * Describes copying a case value of a property: one attribute, value, and the two comment
 * containers as children. Both collections are static, built once and shared by all instances, and
 * the bpmbo model id comes from AbstractBPMBOClipboardHandler.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Clipboard handler for the case values of a business object property: it copies their value and
 * accepts the BPM comment types as children.
 */
public class CaseValueClipboardHandler extends AbstractBPMBOClipboardHandler {

	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		// Only the value is copied; unlike the business object root, no name or uuid descriptor is
		// added.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("value", "Value", ModelDocAttributeType.GENERAL,
				GENERAL_PROPERTY_TYPE));
		// CHILD_NODE_TYPES holds only AnalystNotes and ProjectDocumentation.
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public CaseValueClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
