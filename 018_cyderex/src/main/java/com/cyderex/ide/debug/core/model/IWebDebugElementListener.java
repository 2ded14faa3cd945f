/*
 * Callback contract through which WebDebugTarget, WebThread and WebStackFrame report a session's
 * life to interested parties. The target calls notifyDebugStarted from its constructor and
 * notifyDebugDisconnected from disconnect; threads report stack changes, and frames report
 * variable changes split into born, died and changed lists. In each variable call, the list that
 * does not apply is passed empty. The compute and provider methods go the other way: here the
 * listener supplies names and model locations for variables.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.protocol.VariablePart;

import java.util.List;

/**
 * Told about a web debug session as its state changes, and asked for the names and model
 * locations of the session's variables (the debug core knows the runtime's names only).
 */
public interface IWebDebugElementListener {

	/**
	 * Turns the model references of one session's variables into labels and model locations.
	 */
	public interface IVariablePropertiesProvider {

		/** Null when there is no label for the element. */
		String getVariableName(ModelURI modelURI);

		/** Null when the element has no location in the model. */
		String getVariableModelLocation(ModelURI modelURI);
	}

	String getModelIdentifier();

	/**
	 * Called from the target's constructor, before the target has any threads.
	 */
	void notifyDebugStarted(WebDebugTarget webDebugTarget);

	/**
	 * Called after every thread has been removed and the target marked terminated, just before its
	 * terminate event.
	 */
	void notifyDebugDisconnected(WebDebugTarget webDebugTarget);

	/**
	 * The thread's stack went from oldStackFrames to newStackFrames (top first). Frames are the
	 * same frame when their ids are equal.
	 */
	void notifyStackFramesChanged(WebThread webThread, List<WebStackFrame> newStackFrames,
			List<WebStackFrame> oldStackFrames);

	/** The new variables of the frame (oldVariables is empty). */
	void notifyBornVariables(WebStackFrame webStackFrame, List<WebVariable> newVariables,
			List<WebVariable> oldVariables);

	/** The variables the frame no longer has (newVariables is empty). */
	void notifyDiedVariables(WebStackFrame webStackFrame, List<WebVariable> newVariables,
			List<WebVariable> oldVariables);

	/** The variables whose value changed: newVariables[i] replaces oldVariables[i]. */
	void notifyChangedVariables(WebStackFrame webStackFrame, List<WebVariable> newVariables,
			List<WebVariable> oldVariables);

	String computeVariableName(VariablePart variablePart, IVariablePropertiesProvider variablePropertiesProvider);

	String computeVariableModelLocation(VariablePart variablePart,
			IVariablePropertiesProvider variablePropertiesProvider);

	/** Null when the session was not started through this listener. */
	IVariablePropertiesProvider getVariablePropertiesProvider(WebDebugTarget webDebugTarget);
}
