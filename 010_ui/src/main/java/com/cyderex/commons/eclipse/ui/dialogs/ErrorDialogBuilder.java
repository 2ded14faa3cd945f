/*
 * Collects shell, title, message and exception through chained setters and turns them into an
 * error dialog. The dialog's status carries the exception and lists its stack trace line by line
 * as child statuses.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds an {@link ErrorDialog} whose details list the stack trace of the exception.
 */
public final class ErrorDialogBuilder {

	private Shell shell;
	private String title;
	private String message;
	private Throwable exception;

	public ErrorDialogBuilder shell(@Nullable Shell shell) {
		this.shell = shell;
		return this;
	}

	public ErrorDialogBuilder title(@Nullable String title) {
		this.title = title;
		return this;
	}

	public ErrorDialogBuilder message(@Nullable String message) {
		this.message = message;
		return this;
	}

	public ErrorDialogBuilder exception(@Nullable Throwable exception) {
		this.exception = exception;
		return this;
	}

	/**
	 * Returns the status shown: the exception text, with one child per line of its stack trace.
	 */
	IStatus buildStatus() {
		if (exception == null) {
			// Without an exception, the status is a plain error with the message, or with empty
			// text when the message is null.
			return new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, Strings.nullToEmpty(message));
		}
		String text = exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : exception.toString();
		MultiStatus status = new MultiStatus(CommonUIPlugin.PLUGIN_ID, IStatus.ERROR, text, exception);
		// Splitting on an optional carriage return handles both line endings. Tabs become four
		// spaces, e.g. "\tat x.y(Z.java:3)" shows as "    at x.y(Z.java:3)".
		for (String line : Throwables.getStackTraceAsString(exception).split("\\r?\\n")) {
			status.add(new Status(IStatus.ERROR, CommonUIPlugin.PLUGIN_ID, line.replace("\t", "    ")));
		}
		return status;
	}

	public ErrorDialog build() {
		// A null or empty title becomes Error; the message is passed on exactly as set.
		return new ErrorDialog(shell, Strings.isNullOrEmpty(title) ? "Error" : title, message, buildStatus(),
				IStatus.ERROR);
	}
}
