/*
 * Runs the subclass's execute(IProgressMonitor) inside a WorkspaceModifyOperation, either through
 * a runnable context or directly on the calling thread. The wrapper operation is built once in the
 * constructor and forwards to the subclass, rethrowing known exceptions and wrapping other
 * Throwables. The public execute() returns true on success. It returns false after a cancellation,
 * or after a failure that it hands to the overridable handleException.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public abstract class WorkspaceModifyOperationExecutor {

	/**
	 * A null context makes execute() run the operation directly with fMonitor.
	 */
	private final IRunnableContext fRunnableContext;
	private final _WorkspaceModifyOperation operation;
	private final IProgressMonitor fMonitor;

	public WorkspaceModifyOperationExecutor() {
		this(null, null);
	}

	public WorkspaceModifyOperationExecutor(
			final IRunnableContext runnableContext) {
		this(runnableContext, null);
	}

	public WorkspaceModifyOperationExecutor(
			final IRunnableContext runnableContext, IProgressMonitor monitor) {
		this.fRunnableContext = runnableContext;
		// Substituting a NullProgressMonitor means the direct path never passes null. A context
		// supplies its own monitor instead.
		this.fMonitor = monitor != null ? monitor : new NullProgressMonitor();
		this.operation = new _WorkspaceModifyOperation() {

			@Override
			public void execute(IProgressMonitor monitor) throws CoreException,
					InvocationTargetException, InterruptedException {
				try {
					WorkspaceModifyOperationExecutor.this.execute(monitor);
				} catch (final CoreException ex) {
					throw ex;
				} catch (final InvocationTargetException ex) {
					throw ex;
				} catch (final InterruptedException ex) {
					throw ex;
				} catch (final RuntimeException ex) {
					throw ex;
				} catch (final Throwable t) {
					// The wrapper may declare only these three checked exceptions, so any other
					// Throwable, including Errors, is wrapped in a RuntimeException.
					throw new RuntimeException(t);
				}
			}
		};
	}

	protected abstract void execute(IProgressMonitor monitor) throws Throwable;

	/**
	 * If the handler itself throws, that exception is logged, and execute() still returns false.
	 */
	private final void internalHandleException(final Throwable t) {
		try {
			this.handleException(t);
		} catch (final Throwable tt) {
			Logs.logError(tt, tt.getLocalizedMessage(), MFUIPlugin.getDefault()
					.getBundle());
		}
	}

	/**
	 * By default failures are swallowed; override this to report them.
	 */
	protected void handleException(final Throwable t) {
		// ignore
	}

	public final boolean execute() {
		try {
			boolean hasRunnableContext = this.fRunnableContext != null;
			// A wizard container whose shell is null, disposed or hidden counts as having no
			// context, and the operation then runs directly on the current thread.
			if (this.fRunnableContext instanceof IWizardContainer) {
				final Shell shell = ((IWizardContainer) this.fRunnableContext)
						.getShell();
				if (shell == null || shell.isDisposed() || !shell.isVisible()) {
					hasRunnableContext = false;
				}
			}
			if (!hasRunnableContext) {
				try {
					// Calls execute straight away rather than through run. A CoreException is
					// wrapped and then reaches the generic Throwable catch below.
					this.operation.execute(this.fMonitor);
				} catch (final CoreException ex) {
					throw new RuntimeException(ex);
				}
			} else {
				// Forked and cancelable; failures come back wrapped in an
				// InvocationTargetException.
				this.fRunnableContext.run(true, true, this.operation);
			}
			return true;
		} catch (final InterruptedException ex) {
			// ignore
		} catch (final InvocationTargetException ex) {
			// The wrapper is unwrapped, so the handler receives the exception the subclass threw.
			this.internalHandleException(ex.getTargetException());
		} catch (final Throwable t) {
			this.internalHandleException(t);
		}
		// Reached after a cancellation, which is not reported to the handler, or after a handled
		// failure.
		return false;
	}

	/**
	 * Redeclares execute as public, so the outer class, which is not a subclass, can call it on
	 * the direct path.
	 */
	private abstract static class _WorkspaceModifyOperation extends
			WorkspaceModifyOperation {

		public abstract void execute(IProgressMonitor monitor)
				throws CoreException, InvocationTargetException,
				InterruptedException;

	}
}
