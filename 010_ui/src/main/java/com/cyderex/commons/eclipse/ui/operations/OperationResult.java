/*
 * Immutable outcome of one run. Only the package-private factories create it, and each sets
 * exactly one of three states: a value, canceled, or failed with a cause. isOk is true only for
 * the value state. The value state can still hold null, as it does for Void operations.
 */
package com.cyderex.commons.eclipse.ui.operations;

public final class OperationResult<T> {
	private final T value;
	private final boolean canceled;
	private final boolean failed;
	private final Throwable exception;

	private OperationResult(T value, boolean canceled, boolean failed, Throwable exception) {
		this.value = value;
		this.canceled = canceled;
		this.failed = failed;
		this.exception = exception;
	}

	static <T> OperationResult<T> newValue(T value) {
		return new OperationResult<T>(value, false, false, null);
	}

	static <T> OperationResult<T> newCanceled() {
		return new OperationResult<T>(null, true, false, null);
	}

	static <T> OperationResult<T> newFailed(Throwable exception) {
		return new OperationResult<T>(null, false, true, exception);
	}

	public T get() {
		return value;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isOk() {
		return !isCanceled() && !isFailed();
	}

	public Throwable getException() {
		return exception;
	}
}
