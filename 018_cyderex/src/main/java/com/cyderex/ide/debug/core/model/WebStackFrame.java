/*
 * Represents one executing model location on a thread's stack and keeps that location's variables
 * up to date. The variable list is replaced as a whole and never edited, so readers always see one
 * unmodifiable list. setVariables compares the new protocol parts with the old ones by name,
 * reports born, died and changed variables to the session's listeners, then fires a CONTENT
 * change. Stepping and run-control queries go to the owning thread, which refuses them.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.protocol.VariablePart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * One model location a thread of the debugged application is executing, with the variables the
 * application reports there. Stepping and resuming go to the thread.
 */
public class WebStackFrame extends WebDebugElement implements IStackFrame {

	private final WebThread thread;

	private final String id;

	private final String name;

	private final WebDebugLocation webDebugLocation;

	private volatile List<WebVariable> variables;

	/**
	 * @param id the runtime's id of the frame; a frame keeps its id while it stays on the stack
	 * @param name the runtime's text for the frame; may be empty
	 */
	public WebStackFrame(WebThread thread, String id, String name, WebDebugLocation webDebugLocation,
			List<VariablePart> variableParts) {
		// The frame belongs to its thread's target, which is cast to WebDebugTarget for the
		// superclass.
		super((WebDebugTarget) thread.getDebugTarget());
		this.thread = thread;
		this.id = id;
		this.name = name;
		this.webDebugLocation = webDebugLocation;
		List<WebVariable> list = new ArrayList<WebVariable>();
		for (VariablePart part : variableParts)
			list.add(new WebVariable(this, part, false));
		this.variables = Collections.unmodifiableList(list);
	}

	public String getId() {
		return id;
	}

	public WebDebugLocation getWebDebugLocation() {
		return webDebugLocation;
	}

	/**
	 * Replaces the variables. Variables are matched by name: a name that is new is born, one that
	 * is gone died, and one whose value differs changed (its new variable then tells so by
	 * {@link WebVariable#hasValueChanged()}). The session's listeners are told of each kind.
	 */
	public void setVariables(List<VariablePart> variableParts) {
		Map<String, WebVariable> old = new LinkedHashMap<String, WebVariable>();
		// Keyed by name in the old order; a later duplicate name overwrites an earlier one, so
		// only the last variable of a name is matched.
		for (WebVariable variable : variables)
			old.put(variable.getVariablePart().getName(), variable);
		List<WebVariable> newVariables = new ArrayList<WebVariable>();
		List<WebVariable> born = new ArrayList<WebVariable>();
		List<WebVariable> changedNew = new ArrayList<WebVariable>();
		List<WebVariable> changedOld = new ArrayList<WebVariable>();
		for (VariablePart part : variableParts) {
			// Removing each match from old leaves only the vanished names there when the loop
			// ends. A name repeated among the new parts finds nothing the second time and is
			// reported as born.
			WebVariable previous = old.remove(part.getName());
			// Values compare with Objects.equals, so null equals null; e.g. old x=1 and new x=2
			// mark x changed, while new x=1 leaves it unchanged and unreported.
			boolean changed = previous != null && !Objects.equals(previous.getVariablePart().getValue(), part.getValue());
			WebVariable variable = new WebVariable(this, part, changed);
			newVariables.add(variable);
			if (previous == null) {
				born.add(variable);
			} else if (changed) {
				changedNew.add(variable);
				changedOld.add(previous);
			}
		}
		// E.g. old {a, b} and new {b, c}, with b's value unchanged, give born [c], died [a] and no
		// changed variables.
		List<WebVariable> died = new ArrayList<WebVariable>(old.values());
		// The new list is published before the listeners are called, so they read the frame's new
		// variables.
		variables = Collections.unmodifiableList(newVariables);
		List<WebVariable> none = Collections.emptyList();
		// Each listener gets up to three calls, in the order born, died, changed, and only for
		// kinds that are not empty; the list that does not apply is the shared empty one.
		for (IWebDebugElementListener listener : ((WebDebugTarget) getDebugTarget()).getListeners()) {
			if (!born.isEmpty())
				listener.notifyBornVariables(this, born, none);
			if (!died.isEmpty())
				listener.notifyDiedVariables(this, none, died);
			if (!changedNew.isEmpty())
				listener.notifyChangedVariables(this, changedNew, changedOld);
		}
		// The CONTENT event fires even when nothing changed.
		fireChangeEvent(DebugEvent.CONTENT);
	}

	public IThread getThread() {
		return thread;
	}

	public IVariable[] getVariables() {
		return variables.toArray(new IVariable[0]);
	}

	public boolean hasVariables() {
		return !variables.isEmpty();
	}

	/** Model locations have no lines. */
	public int getLineNumber() {
		return -1;
	}

	/**
	 * The character offsets are -1 as well, meaning no position.
	 */
	public int getCharStart() {
		return -1;
	}

	public int getCharEnd() {
		return -1;
	}

	public String getName() {
		return name;
	}

	public IRegisterGroup[] getRegisterGroups() {
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() {
		return false;
	}

	public boolean canStepInto() {
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canResume() {
		return thread.canResume();
	}

	public boolean canSuspend() {
		return thread.canSuspend();
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void resume() throws DebugException {
		thread.resume();
	}

	public void suspend() throws DebugException {
		thread.suspend();
	}

	public boolean canTerminate() {
		return thread.canTerminate();
	}

	public boolean isTerminated() {
		return thread.isTerminated();
	}

	public void terminate() throws DebugException {
		thread.terminate();
	}

	@Override
	public String toString() {
		// The id is followed by the location's "$"-joined text.
		return getClass().getSimpleName() + "[" + id + " " + webDebugLocation + "]";
	}
}
