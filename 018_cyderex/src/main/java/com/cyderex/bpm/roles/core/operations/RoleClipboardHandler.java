/*
 * Clipboard handler for a role. It copies only the shared name attribute and accepts Participant
 * children plus the node types added by addBPMCommentNodeTypes.
 */
package com.cyderex.bpm.roles.core.operations;

import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RoleClipboardHandler extends AbstractBPMRolesClipboardHandler {
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();

	static {
		ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
		// Participant is put in before the comment types are added, so it comes first in the map's
		// iteration order.
		CHILD_NODE_TYPES.put("Participant", IParticipant.class);

		addBPMCommentNodeTypes(CHILD_NODE_TYPES);
	}

	public RoleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> opBaseType) {
		super(clipboardHandlers, opBaseType);
	}

	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		// This is the shared static list, so a caller that modifies it changes it for every role
		// handler.
		return ATTRIBUTES_TO_COPY;
	}

}
