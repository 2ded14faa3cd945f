/*
 * Holds the static switch that ProcessDocSheet reads when it fills an activity's element map, and
 * passes construction straight to AbstractBPMClipboardHandler. Because the switch is static, one
 * value holds for every activity handler and every sheet.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * Base of the clipboard handlers of the activities (tasks and subprocesses).
 */
public abstract class AbstractActivityClipboardHandler extends AbstractBPMClipboardHandler {

	/**
	 * Whether the model documentation shows the activities' associated events (a generation
	 * setting, set before each generation).
	 */
	public static boolean ENABLE_EVENTS_FOR_MODEL_DOC = true;

	public AbstractActivityClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}
}
