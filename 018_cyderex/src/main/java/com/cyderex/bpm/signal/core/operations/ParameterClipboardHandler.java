/*
 * Describes how a signal parameter is copied. A static block runs once per class load and fills
 * two shared objects: the list of attributes to copy (name, type, then the uuid descriptor taken
 * from SignalClipboardHandler) and the map of accepted child types. The two getters return those
 * same objects to every instance.
 */
package com.cyderex.bpm.signal.core.operations;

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
 * Clipboard handler for the parameters of a signal: it copies their name, type and uuid and
 * accepts the BPM comment types as children.
 */
public class ParameterClipboardHandler extends AbstractBPMSignalClipboardHandler {

	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("type", "Type", ModelDocAttributeType.GENERAL,
				GENERAL_PROPERTY_TYPE));
		ATTRIBUTES_TO_COPY.add(SignalClipboardHandler.UUID_ATTRIBUTE_TO_COPY);
		// Filled through the parent's helper, so parameters accept exactly the comment child types
		// that helper registers.
		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public ParameterClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Returns the shared static map itself, so a change made through it affects every parameter
	 * handler.
	 */
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}
}
