/*
 * Walks from the workbench to its active window, page and part. Each getter builds on the previous
 * one and returns null as soon as a link is missing, so callers need only one null check.
 */
package com.cyderex.commons.eclipse.ui;

import javax.annotation.Nullable;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Access to the active parts of the workbench; each getter returns {@code null} when there is no
 * such part (or no running workbench).
 */
public final class Workbenches {

	private Workbenches() {
	}

	@Nullable
	public static IWorkbenchWindow getActiveWindow() {
		// The running check comes first because getWorkbench fails when no workbench is running.
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
	}

	@Nullable
	public static Shell getActiveShell() {
		IWorkbenchWindow window = getActiveWindow();
		return window != null ? window.getShell() : null;
	}

	@Nullable
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWindow();
		return window != null ? window.getActivePage() : null;
	}

	@Nullable
	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		return page != null ? page.getActivePart() : null;
	}

	@Nullable
	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		return page != null ? page.getActiveEditor() : null;
	}

	/**
	 * Returns the active part when it is a view.
	 */
	@Nullable
	public static IViewPart getActiveView() {
		IWorkbenchPart part = getActivePart();
		// An active editor is not a view, so while an editor has focus this gives null.
		return part instanceof IViewPart ? (IViewPart) part : null;
	}

	/**
	 * Shows the view in the active page and activates it.
	 */
	@Nullable
	public static IViewPart showAndActivateView(String viewId) throws PartInitException {
		IWorkbenchPage page = getActivePage();
		// The view is shown with no secondary id, and VIEW_ACTIVATE gives it focus. A view that
		// cannot be created throws PartInitException, while a missing page gives null.
		return page != null ? page.showView(viewId, null, IWorkbenchPage.VIEW_ACTIVATE) : null;
	}
}
