package com.cyderex.commons.eclipse.ui.viewers;

import javax.annotation.Nullable;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Selection helpers.
 */
public final class Selections {

	/**
	 * The empty structured selection.
	 */
	public static final IStructuredSelection EMPTY = StructuredSelection.EMPTY;

	private Selections() {
	}

	/**
	 * Returns the selection as a structured one; any other selection gives {@link #EMPTY}.
	 */
	public static IStructuredSelection toStructuredSelection(@Nullable ISelection selection) {
		return selection instanceof IStructuredSelection ? (IStructuredSelection) selection : EMPTY;
	}

	/**
	 * Returns the first element of a structured selection, {@code null} if none.
	 */
	@Nullable
	public static Object getFirstElement(@Nullable ISelection selection) {
		return toStructuredSelection(selection).getFirstElement();
	}
}
