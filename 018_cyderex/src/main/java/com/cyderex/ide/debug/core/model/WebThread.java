/*
 * Models one request of the debugged application as a stack of WebStackFrames that setStackFrames
 * replaces as a whole. That call stores the suspended flag, tells the session's listeners the old
 * and new stacks, and fires the event matching the change: suspend when the thread became
 * suspended, resume when it stopped being so, otherwise a content change. getBreakpoints matches
 * the top frame's location against the locations of the manager's web breakpoints. Run control is
 * refused here or handed to the target, which refuses it as well.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.ModelURI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * A request being served by the debugged web application, with the model locations it is
 * executing as its stack frames (top first). Stepping, suspending and resuming need the
 * application's debug connection, which no file of this code base defines: they are not
 * supported here (see {@link WebDebugTarget}).
 */
public class WebThread extends WebDebugElement implements IThread {

	private final String id;

	private final String name;

	private final ModelURI modelURI;

	/**
	 * Starts empty and is always an unmodifiable list, swapped as a whole so that each reader
	 * takes one snapshot.
	 */
	private volatile List<WebStackFrame> stackFrames = Collections.emptyList();

	private volatile boolean suspended;

	/**
	 * @param id the runtime's id of the thread
	 * @param modelURI the model element the thread serves (a page, a job…); may be null
	 */
	public WebThread(WebDebugTarget target, String id, String name, ModelURI modelURI) {
		super(target);
		this.id = id;
		this.name = name;
		this.modelURI = modelURI;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id, unique among the threads of every session.
	 */
	public String getUniveraslId() {
		// E.g. thread "12" of the third session gives "3/12".
		return ((WebDebugTarget) getDebugTarget()).getSessionId() + "/" + id;
	}

	public ModelURI getModelURI() {
		return modelURI;
	}

	/**
	 * Replaces the stack (top first) and tells the session's listeners.
	 */
	public void setStackFrames(List<WebStackFrame> frames, boolean suspended) {
		List<WebStackFrame> oldFrames = stackFrames;
		// The caller's list is copied, so later edits to it do not change the stack.
		List<WebStackFrame> newFrames = Collections.unmodifiableList(new ArrayList<WebStackFrame>(frames));
		stackFrames = newFrames;
		boolean wasSuspended = this.suspended;
		// Both the stack and the flag are set before the listeners are told, so they see the new
		// state.
		this.suspended = suspended;
		for (IWebDebugElementListener listener : ((WebDebugTarget) getDebugTarget()).getListeners())
			listener.notifyStackFramesChanged(this, newFrames, oldFrames);
		// E.g. going from not suspended to suspended fires a suspend event with BREAKPOINT detail;
		// suspended both times fires only a CONTENT change.
		if (suspended && !wasSuspended)
			fireSuspendEvent(DebugEvent.BREAKPOINT);
		else if (!suspended && wasSuspended)
			fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		else
			fireChangeEvent(DebugEvent.CONTENT);
	}

	public IStackFrame[] getStackFrames() {
		return stackFrames.toArray(new IStackFrame[0]);
	}

	public boolean hasStackFrames() {
		return !stackFrames.isEmpty();
	}

	public int getPriority() {
		return 0;
	}

	public IStackFrame getTopStackFrame() {
		// Read once into a local so the empty check and get(0) use the same list while another
		// thread may swap it.
		List<WebStackFrame> frames = stackFrames;
		return frames.isEmpty() ? null : frames.get(0);
	}

	public String getName() {
		// Falls back to the runtime id when no name was given.
		return name != null ? name : id;
	}

	/**
	 * The enabled or disabled web breakpoints whose locations hold the top frame's location.
	 */
	public IBreakpoint[] getBreakpoints() {
		WebStackFrame top = (WebStackFrame) getTopStackFrame();
		// A thread that is not suspended reports no breakpoints, even if its top frame matches
		// one.
		if (top == null || !suspended)
			return new IBreakpoint[0];
		List<IBreakpoint> hit = new ArrayList<IBreakpoint>();
		// Only breakpoints of the web model are checked, and each computes its locations from its
		// marker and the current profile, so a breakpoint whose type or group is no longer in the
		// profile never matches.
		for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(MODEL_IDENTIFIER)) {
			if (breakpoint instanceof WebBreakpoint
					&& ((WebBreakpoint) breakpoint).getWebDebugLocations().contains(top.getWebDebugLocation()))
				hit.add(breakpoint);
		}
		return hit.toArray(new IBreakpoint[0]);
	}

	public boolean canResume() {
		return false;
	}

	public boolean canSuspend() {
		return false;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void resume() throws DebugException {
		// Handed to the target, which throws through notSupported.
		getDebugTarget().resume();
	}

	public void suspend() throws DebugException {
		getDebugTarget().suspend();
	}

	public boolean canStepInto() {
		return false;
	}

	public boolean canStepOver() {
		return false;
	}

	public boolean canStepReturn() {
		return false;
	}

	public boolean isStepping() {
		return false;
	}

	public void stepInto() throws DebugException {
		notSupported("Stepping needs the web application's debug connection", null);
	}

	public void stepOver() throws DebugException {
		notSupported("Stepping needs the web application's debug connection", null);
	}

	public void stepReturn() throws DebugException {
		notSupported("Stepping needs the web application's debug connection", null);
	}

	public boolean canTerminate() {
		return false;
	}

	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	public void terminate() throws DebugException {
		getDebugTarget().terminate();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getUniveraslId() + "]";
	}
}
