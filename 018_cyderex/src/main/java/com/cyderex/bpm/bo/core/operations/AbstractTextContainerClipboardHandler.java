/*
 * Passes the bpmbo model id to the bpmroles text-container handler of the same name, so subclasses
 * keep its copying for elements of this model.
 */
package com.cyderex.bpm.bo.core.operations;

import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The bpmroles text-container handler (the text is copied with the element), on the "bpmbo" model.
 */
public abstract class AbstractTextContainerClipboardHandler extends
		com.cyderex.bpm.roles.core.operations.AbstractTextContainerClipboardHandler {

	public AbstractTextContainerClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IBPMBOElement.MODEL_ID);
	}
}
