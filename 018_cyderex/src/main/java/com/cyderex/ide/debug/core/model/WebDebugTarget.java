/*
 * Holds the state of one web debug session and passes its changes on. Listeners are fixed at
 * construction and told of the start and of the disconnect; threads are added and removed by the
 * code feeding the session, and each change raises a debug event. Threads live in a copy-on-write
 * list, so they can be read while they change. Terminating, resuming, suspending and memory access
 * throw through notSupported, and breakpoint changes are ignored. The session ends only through
 * disconnect, which empties every thread's stack before the target reports termination.
 */
package com.cyderex.ide.debug.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * The debug session of one web application generated from a project's Model.wr.
 * <p>
 * The connection to the running application (the runtime's debug protocol) is defined by no file
 * of this code base. This target holds the session's state as such a connection reports it (its
 * threads through {@link #addThread}/{@link #removeThread}, the application reloading); what needs
 * the application itself (suspending, resuming, terminating it, sending it the breakpoints) is not
 * supported. Disconnecting ends the session on the IDE side.
 */
public class WebDebugTarget extends WebDebugElement implements IDebugTarget {

	/**
	 * Shared by all targets; each new target takes the next value, so the first session gets id
	 * "1".
	 */
	private static final AtomicInteger SESSION_COUNTER = new AtomicInteger();

	private final ILaunch launch;

	private final IFile modelFile;

	private final String label;

	/**
	 * Joined with a thread's runtime id in WebThread.getUniveraslId, so threads of different
	 * sessions get different ids.
	 */
	private final String sessionId = String.valueOf(SESSION_COUNTER.incrementAndGet());

	private final List<IWebDebugElementListener> listeners;

	private final List<WebThread> threads = new CopyOnWriteArrayList<WebThread>();

	private volatile boolean terminated;

	private volatile boolean reloadingWebApp;

	/**
	 * Tells the listeners that the session started.
	 */
	public WebDebugTarget(ILaunch launch, IFile modelFile, String label, List<IWebDebugElementListener> listeners) {
		// A target is its own debug target: the superclass is given null, and getDebugTarget
		// returns this.
		super(null);
		this.launch = launch;
		this.modelFile = modelFile;
		this.label = label;
		// The listener list is copied and made unmodifiable, so later changes to the caller's list
		// do not reach this session; getListeners hands this copy to threads and frames.
		this.listeners = Collections.unmodifiableList(new ArrayList<IWebDebugElementListener>(listeners));
		// Listeners are told of the start from within the constructor, so they see a target that
		// has no threads yet.
		for (IWebDebugElementListener listener : this.listeners)
			listener.notifyDebugStarted(this);
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public IFile getModelFile() {
		return modelFile;
	}

	public String getLabel() {
		return label;
	}

	/** Tells apart the threads of this session from those of the other sessions. */
	String getSessionId() {
		return sessionId;
	}

	List<IWebDebugElementListener> getListeners() {
		return listeners;
	}

	/**
	 * True while the debugged application is being reloaded (a terminated target then shows as
	 * reconnecting).
	 */
	public boolean isReloadingWebApp() {
		return reloadingWebApp;
	}

	public void setReloadingWebApp(boolean reloadingWebApp) {
		this.reloadingWebApp = reloadingWebApp;
		// Fires a STATE change whether or not the value actually changed.
		fireChangeEvent(DebugEvent.STATE);
	}

	public void addThread(WebThread thread) {
		threads.add(thread);
		// The CREATE event is fired on the thread itself, so the new thread shows as its own
		// element.
		thread.fire(DebugEvent.CREATE, DebugEvent.UNSPECIFIED);
	}

	/**
	 * The thread's stack is emptied first, so its executing locations are removed.
	 */
	public void removeThread(WebThread thread) {
		// Removing an unknown or already removed thread does nothing, so its events are never
		// fired twice.
		if (!threads.remove(thread))
			return;
		// Passing false for suspended means a suspended thread also fires a resume event;
		// listeners see its stack go from its frames to empty.
		thread.setStackFrames(Collections.<WebStackFrame> emptyList(), false);
		thread.fire(DebugEvent.TERMINATE, DebugEvent.UNSPECIFIED);
	}

	public IProcess getProcess() {
		return null;
	}

	public IThread[] getThreads() {
		return threads.toArray(new IThread[0]);
	}

	public boolean hasThreads() {
		return !threads.isEmpty();
	}

	public String getName() {
		return label;
	}

	/**
	 * Only web breakpoints on this session's model file.
	 */
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// Breakpoints are matched by model file, so a target without a model file supports none.
		return breakpoint instanceof WebBreakpoint && modelFile != null
				&& modelFile.equals(((WebBreakpoint) breakpoint).getModelFile());
	}

	public boolean canTerminate() {
		return false;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void terminate() throws DebugException {
		// notSupported throws a DebugException with this message; since canTerminate is false,
		// termination is not offered.
		notSupported("Terminating the web application needs its debug connection", null);
	}

	public boolean canResume() {
		return false;
	}

	public boolean canSuspend() {
		return false;
	}

	public boolean isSuspended() {
		// Suspended as soon as any one thread is suspended.
		for (WebThread thread : threads)
			if (thread.isSuspended())
				return true;
		return false;
	}

	public void resume() throws DebugException {
		notSupported("Resuming the web application needs its debug connection", null);
	}

	public void suspend() throws DebugException {
		notSupported("Suspending the web application needs its debug connection", null);
	}

	/** Breakpoints reach the application through its debug connection only. */
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	public boolean canDisconnect() {
		return !terminated;
	}

	/**
	 * Removes the threads, tells the listeners and ends the session.
	 */
	public void disconnect() throws DebugException {
		// Disconnect runs only once: the terminated flag guards it, and canDisconnect returns
		// false afterwards.
		if (terminated)
			return;
		// removeThread may remove from the copy-on-write list while this loop walks it, because
		// the loop reads a snapshot.
		for (WebThread thread : threads)
			removeThread(thread);
		// The flag is set only after the threads are gone, so listeners told of the disconnect
		// find a session that has ended and has no threads.
		terminated = true;
		for (IWebDebugElementListener listener : listeners)
			listener.notifyDebugDisconnected(this);
		fireTerminateEvent();
	}

	public boolean isDisconnected() {
		return terminated;
	}

	public boolean supportsStorageRetrieval() {
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		// notSupported throws, so this return is not reached.
		notSupported("A web application has no memory blocks", null);
		return null;
	}

	@Override
	public String toString() {
		// E.g. "WebDebugTarget[Shop#3]" for label Shop in the third session.
		return getClass().getSimpleName() + "[" + label + "#" + sessionId + "]";
	}
}
