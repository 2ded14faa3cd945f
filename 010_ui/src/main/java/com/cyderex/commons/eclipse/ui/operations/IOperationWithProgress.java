/*
 * Pairs an IRunnableWithProgress with a Supplier for its result, plus the task name, error message
 * and cancel flag that OperationRunner reads.
 */
package com.cyderex.commons.eclipse.ui.operations;

import com.google.common.base.Supplier;

import org.eclipse.jface.operation.IRunnableWithProgress;

public interface IOperationWithProgress<T> extends IRunnableWithProgress,
		Supplier<T> {
	public String getTaskName();

	public String getErrorMessage();

	public boolean isCancelable();

}
