/*
 * Reuses the bpmroles analyst note handler without change and only gives its constructor the bpmbo
 * model id.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The bpmroles handler of the analyst note, on the "bpmbo" model.
 */
public class AnalystNoteClipboardHandler extends
		com.cyderex.bpm.roles.core.operations.AnalystNoteClipboardHandler {

	public AnalystNoteClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IBPMBOElement.MODEL_ID);
	}
}
