/*
 * Base for operations that produce no result: get always returns null, so a successful
 * OperationResult holds null.
 */
package com.cyderex.commons.eclipse.ui.operations;

public abstract class VoidOperationWithProgress extends AbstractOperationWithProgress<Void> {
	@Override
	public final Void get() {
		return null;
	}
}
