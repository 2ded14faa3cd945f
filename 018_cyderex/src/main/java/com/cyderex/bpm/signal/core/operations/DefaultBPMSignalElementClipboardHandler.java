/*
 * Binds the bpmroles default clipboard handler to the signal model by passing its model id. All
 * behaviour comes from the parent, and the handlers map is passed on as given.
 */
package com.cyderex.bpm.signal.core.operations;

import com.cyderex.bpm.roles.core.operations.DefaultBPMRolesElementClipboardHandler;
import com.cyderex.bpm.signal.model.IBPMSignalElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

/**
 * The bpmroles default handler (no delete, cut, children or attributes), on the "bpmsignal" model.
 */
public class DefaultBPMSignalElementClipboardHandler extends DefaultBPMRolesElementClipboardHandler {

	public DefaultBPMSignalElementClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers) {
		super(handlers, IBPMSignalElement.MODEL_ID);
	}
}
