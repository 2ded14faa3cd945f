/*
 * Runs an IOperationWithProgress in an IRunnableContext and wraps the outcome in an
 * OperationResult. The context is either a fresh ProgressMonitorDialog on a given shell or a
 * context the caller supplies. unforked and suppressErrorDialog only set flags on the runner, so
 * they must be called before run. The private constructor limits subclasses to the two nested
 * runners.
 */
package com.cyderex.commons.eclipse.ui.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Shell;

public abstract class OperationRunner<T> {
	private boolean unforked = false;
	private boolean suppressErrorDialog = false;

	private OperationRunner() {
	}

	public static <T> OperationRunner<T> withDialog(Shell shell) {
		return new ProgressDialogRunner<T>(shell);
	}

	public static <T> OperationRunner<T> withContext(IRunnableContext context) {
		return new ContextRunner<T>(context);
	}

	public static <T> OperationResult<T> runWithContext(IOperationWithProgress<T> operation, IRunnableContext context) {
		return OperationRunner.<T>withContext(context).run(operation);
	}

	public static <T> OperationResult<T> runWithDialog(IOperationWithProgress<T> operation, Shell shell) {
		return OperationRunner.<T>withDialog(shell).run(operation);
	}

	public abstract OperationResult<T> run(IOperationWithProgress<T> operation);

	public OperationRunner<T> unforked() {
		this.unforked = true;
		return this;
	}

	boolean isUnforked() {
		return unforked;
	}

	public OperationRunner<T> suppressErrorDialog() {
		this.suppressErrorDialog = true;
		return this;
	}

	final OperationResult<T> run(final IOperationWithProgress<T> operation, IRunnableContext context) {
		try {
			// fork is the inverse of the unforked flag. The operation's result is fetched only
			// after run returns normally.
			context.run(!isUnforked(), operation.isCancelable(), operation);
			return OperationResult.newValue(operation.get());
		} catch (final InvocationTargetException e) {
			if (!suppressErrorDialog) {
				// The dialog is posted to the display thread and not awaited, so the failure
				// result returns at once.
				Displays.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						new ErrorDialogBuilder().shell(Workbenches.getActiveShell()).title("Error").message(operation.getErrorMessage()).exception(e.getCause()).build()
								.open();
					}
				});
			}
			// The result carries the underlying cause, not the InvocationTargetException wrapper.
			return OperationResult.newFailed(e.getCause());
		} catch (InterruptedException e) {
			// An interrupted run, such as a cancel from the progress monitor, is reported as
			// canceled rather than failed.
			return OperationResult.newCanceled();
		}
	}

	private static class ProgressDialogRunner<T> extends OperationRunner<T> {
		private Shell shell;

		ProgressDialogRunner(Shell shell) {
			Preconditions.checkNotNull(shell);
			this.shell = shell;
		}

		@Override
		public OperationResult<T> run(IOperationWithProgress<T> operation) {
			// Each call opens a new dialog on the stored shell.
			return run(operation, new ProgressMonitorDialog(shell));
		}
	}

	private static class ContextRunner<T> extends OperationRunner<T> {
		private IRunnableContext context;

		ContextRunner(IRunnableContext context) {
			Preconditions.checkNotNull(context);
			this.context = context;
		}

		@Override
		public OperationResult<T> run(IOperationWithProgress<T> operation) {
			return run(operation, context);
		}
	}
}
