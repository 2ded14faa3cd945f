/*
 * Base for the bpmbo clipboard handlers. It passes the bpmbo model id to the inherited bpmroles
 * logic and provides a helper that registers the two comment child types. Subclasses fill their
 * own static child-type maps with that helper.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.IAnalystNotes;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.bpm.bo.model.IProjectDocumentation;
import com.cyderex.bpm.roles.core.operations.AbstractBPMRolesClipboardHandler;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * Base clipboard handler for the "bpmbo" model: copies and pastes as the bpmroles handlers do, on
 * this model's own element types.
 */
public abstract class AbstractBPMBOClipboardHandler extends
		AbstractBPMRolesClipboardHandler {

	public AbstractBPMBOClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IBPMBOElement.MODEL_ID);
	}

	/**
	 * Adds the two comment child types, keyed by element name, into the caller's map.
	 */
	protected static void addBPMCommentNodeTypes(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
		// Replaces any entry already stored under these names; in a LinkedHashMap the new keys
		// come after those added earlier.
		childNodeTypes.put(
				"AnalystNotes", IAnalystNotes.class);
		childNodeTypes.put(
				"ProjectDocumentation", IProjectDocumentation.class);
	}

}
