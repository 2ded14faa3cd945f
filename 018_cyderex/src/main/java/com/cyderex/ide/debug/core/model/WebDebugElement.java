/*
 * Base of every element in a web debug session: it reports the shared model identifier and reaches
 * the model file through the session's target. fire lets classes of the package raise a debug
 * event on an element from outside it, as WebDebugTarget does for the threads it adds or removes.
 */
package com.cyderex.ide.debug.core.model;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.DebugElement;

/**
 * An element of a web model debug session ("web.debugModel"): target, thread, stack frame or
 * variable, each belonging to the session's model file.
 */
public abstract class WebDebugElement extends DebugElement {

	public static final String MODEL_IDENTIFIER = "web.debugModel";

	protected WebDebugElement(WebDebugTarget target) {
		super(target);
	}

	public String getModelIdentifier() {
		return MODEL_IDENTIFIER;
	}

	/**
	 * The Model.wr of the debugged project.
	 */
	public IFile getModelFile() {
		return ((WebDebugTarget) getDebugTarget()).getModelFile();
	}

	/** Fires a debug event on this element for another element of the session. */
	void fire(int kind, int detail) {
		fireEvent(new DebugEvent(this, kind, detail));
	}
}
