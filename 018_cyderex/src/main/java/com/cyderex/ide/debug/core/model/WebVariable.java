/*
 * Wraps one variable that a running web application reports, so the Eclipse debug views can show
 * it. The object is both the variable and its value: getValue returns itself, and getVariables is
 * always empty. The name and the model location are asked of the debug target's listeners in turn,
 * and the first non-null answer wins. The value text comes straight from the protocol part. Every
 * attempt to change the value is refused.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.protocol.VariablePart;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * A variable of a stack frame, as the application reports it. The variable is its own value: the
 * application sends values as text, with no inner variables. Its label and model location come
 * from the session's listeners, which know the model.
 */
public class WebVariable extends WebDebugElement implements IVariable, IValue {

	/**
	 * The protocol record this variable was built from; getName, getExpression and the listeners
	 * read it on every call, so nothing is cached here.
	 */
	private final VariablePart variablePart;

	/**
	 * Set once by the creating stack frame; hasValueChanged only reports it and never compares
	 * values itself.
	 */
	private final boolean valueChanged;

	WebVariable(WebStackFrame stackFrame, VariablePart variablePart, boolean valueChanged) {
		// The cast assumes the frame belongs to a WebDebugTarget; getName and getModelLocation
		// later cast the target the same way to reach its listeners.
		super((WebDebugTarget) stackFrame.getDebugTarget());
		this.variablePart = variablePart;
		this.valueChanged = valueChanged;
	}

	VariablePart getVariablePart() {
		return variablePart;
	}

	/**
	 * The label a listener gives the variable's model element, else the runtime's name.
	 */
	public String getName() {
		WebDebugTarget target = (WebDebugTarget) getDebugTarget();
		for (IWebDebugElementListener listener : target.getListeners()) {
			// Each listener gets its own properties provider for this target, and a null answer
			// passes the question to the next listener, so listener order decides which label
			// shows.
			String name = listener.computeVariableName(variablePart, listener.getVariablePropertiesProvider(target));
			if (name != null)
				return name;
		}
		// Reached when there are no listeners or every listener returned null.
		return variablePart.getName();
	}

	/**
	 * The model location of the variable's element; null when none is known.
	 */
	public String getModelLocation() {
		WebDebugTarget target = (WebDebugTarget) getDebugTarget();
		for (IWebDebugElementListener listener : target.getListeners()) {
			String location = listener.computeVariableModelLocation(variablePart,
					listener.getVariablePropertiesProvider(target));
			if (location != null)
				return location;
		}
		return null;
	}

	/**
	 * The value as the application wrote it.
	 */
	public String getExpression() {
		// A null value from the application becomes empty text, so getValueString never hands null
		// to the views.
		return variablePart.getValue() != null ? variablePart.getValue() : "";
	}

	public IValue getValue() {
		return this;
	}

	/** The application sends no types. */
	public String getReferenceTypeName() {
		return "";
	}

	public boolean hasValueChanged() throws DebugException {
		return valueChanged;
	}

	public String getValueString() {
		return getExpression();
	}

	public boolean isAllocated() {
		return true;
	}

	public IVariable[] getVariables() {
		return new IVariable[0];
	}

	public boolean hasVariables() {
		return false;
	}

	public boolean supportsValueModification() {
		return false;
	}

	public void setValue(String expression) throws DebugException {
		// Both setValue forms refuse, in line with supportsValueModification and verifyValue
		// returning false.
		notSupported("Web variables are read-only", null);
	}

	public void setValue(IValue value) throws DebugException {
		notSupported("Web variables are read-only", null);
	}

	public boolean verifyValue(String expression) {
		return false;
	}

	public boolean verifyValue(IValue value) {
		return false;
	}
}
