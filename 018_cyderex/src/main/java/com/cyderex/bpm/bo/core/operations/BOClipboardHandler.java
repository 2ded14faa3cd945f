/*
 * Describes what copying the business object root takes along: the attributes in
 * ATTRIBUTES_TO_COPY and the children named in CHILD_NODE_TYPES. Both are built once in the static
 * block and shared by all instances. It builds on the handler for elements without an id and
 * treats every element as a top-level view.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.IProperty;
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
 * Clipboard handler for the business object root: it copies its name and uuid, with its
 * properties and the BPM comment types as children.
 */
public class BOClipboardHandler extends UnmodifiableWithoutIdClipboardHandler {

	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		// The list order gives the copy order: name first, then uuid.
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("uuid", "UUID", ModelDocAttributeType.GENERAL,
				GENERAL_PROPERTY_TYPE));
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		// Adds AnalystNotes and ProjectDocumentation after Property, so Property stays the first
		// key.
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public BOClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	protected boolean isTopLevelView(IMFElement element) {
		// Always true, whatever element is passed.
		return true;
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
