/*
 * Describes how a participant is copied to and pasted from the clipboard. Three attributes are
 * copied: name, password and email. The allowed child node types are whatever
 * addBPMCommentNodeTypes puts into the map. Both collections are static, filled once when the
 * class loads, and the getters hand the same instances to every handler.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParticipantClipboardHandler extends
		ModifiableWithoutIdClipboardHandler {

	/**
	 * The LinkedHashMap keeps the child types in the order in which addBPMCommentNodeTypes adds
	 * them.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("name",
				"Username", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		// The password goes through ClipboardPasswordDescriptor instead of the plain descriptor
		// used for name and email.
		ATTRIBUTES_TO_COPY.add(new ClipboardPasswordDescriptor("password",
				"Password", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("email",
				"E-mail", ModelDocAttributeType.GENERAL, GENERAL_PROPERTY_TYPE));

		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public ParticipantClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType) {
		super(clipboardHandlers, opBaseType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		// This is the shared static list, so a caller that modifies it changes it for every
		// participant handler.
		return ATTRIBUTES_TO_COPY;
	}

}
