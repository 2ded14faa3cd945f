/*
 * Reuses the bpmroles analyst notes handler with the bpmbo model id and supplies its own
 * child-type map, whose only entry is the bpmbo analyst note type.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.IAnalystNote;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bpmroles handler of this container, on the "bpmbo" model and its AnalystNote child type.
 */
public class AnalystNotesClipboardHandler extends
		com.cyderex.bpm.roles.core.operations.AnalystNotesClipboardHandler {

	/**
	 * Filled once in the static block and shared by every instance; getChildNodeTypesMap returns
	 * this same mutable map.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

	static {
		CHILD_NODE_TYPES.put("AnalystNote", IAnalystNote.class);
	}

	public AnalystNotesClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IBPMBOElement.MODEL_ID);
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}
}
