/*
 * An unchecked exception with the fixed message "Job canceled"; callers tell it apart by its type,
 * not by its message.
 */
package com.cyderex.commons.net;

/**
 * Thrown when the user cancelled the job whose work is under way, e.g. when the event server
 * answers "Canceled" to an {@link EventSocketClient}. Unchecked, so it passes through generated
 * templates and callbacks up to the job, which reports the cancel instead of an error.
 */
public class JobCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JobCanceledException() {
		super("Job canceled");
	}
}
