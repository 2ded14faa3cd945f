/*
 * Binds the bpmroles documentation clipboard handler to the signal model. The constructor forwards
 * the handlers map and public type unchanged and adds the signal model id.
 */
package com.cyderex.bpm.signal.core.operations;

import com.cyderex.bpm.signal.model.IBPMSignalElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The bpmroles handler of the documentation, on the "bpmsignal" model.
 */
public class DocumentationClipboardHandler extends
		com.cyderex.bpm.roles.core.operations.DocumentationClipboardHandler {

	public DocumentationClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType, IBPMSignalElement.MODEL_ID);
	}
}
