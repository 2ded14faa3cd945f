/*
 * Adds an embedded subprocess and, during filling, executes operations that give it an embedded
 * process and an associated-events container. The static helper does the same for any element
 * passed to it, which must be an embedded subprocess or the cast fails.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.operations.EmbeddedSubprocessClipboardHandler;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

public class AddEmbeddedSubprocessCommand extends AbstractAddLaneChildCommand {
	public AddEmbeddedSubprocessCommand(String modelId) {
		super(IEmbeddedSubprocess.class, modelId);
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);
		fillEmbeddedSubprocess(newElement,parent.getRootElement());
	}
	
	public static final void fillEmbeddedSubprocess(IMFElement element, IMFRootElement rootElem){
		IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) element;
		// Both operations are executed immediately and are not stored for undo by this method.
		EmbeddedSubprocessClipboardHandler.getAddEmbeddedProcessOperation(embeddedSubprocess, rootElem).execute();

		EmbeddedSubprocessClipboardHandler.getAddAssociatedEventsOperation(embeddedSubprocess, rootElem).execute();
	}
}
