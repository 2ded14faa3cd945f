/*
 * Builds the context menu the workbench would fill for a selection in a view, finds one action in
 * it by id, and runs actions as a click would. Every workbench and widget call goes through
 * Display.syncExec on the UI thread. action fills a fresh MenuManager with the plug-ins' object
 * contributions, using a provider that only ever answers the given selection. It then searches the
 * menu depth-first and returns the action already told of that selection. run clicks the action,
 * then polls the job manager by job name for up to a minute.
 */
package com.cyderex.commons.application.tests;

import static org.junit.Assert.*;

import java.util.HashSet;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ObjectActionContributorManager;
import org.eclipse.ui.internal.PluginAction;

/**
 * The context menu of a selection as the workbench fills it for a view (the plug-ins' object contributions), and its
 * actions run as a click runs them, on the display thread.
 */
public final class ContextMenu {

	private ContextMenu() {
	}

	/** The action of the selection's context menu with the given id (in a sub-menu too), told of the selection. */
	public static IAction action(final IStructuredSelection selection, final String id) {
		// A one-element array lets the lambda on the UI thread pass its result out; syncExec
		// returns only after the lambda has run.
		final IAction[] found = new IAction[1];
		Display.getDefault().syncExec(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// When no part is active, the first view reference's part is used, and restored if
			// needed.
			IWorkbenchPart part = page.getActivePart() != null ? page.getActivePart() : page.getViewReferences()[0].getPart(true);
			MenuManager menu = new MenuManager();
			// The menu starts with the additions group marker, the group that object contributions
			// are placed in.
			menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			// A read-only provider: setSelection and the listener methods do nothing, and
			// getSelection always returns the given selection.
			ObjectActionContributorManager.getManager().contributeObjectActions(part, menu, new ISelectionProvider() {
				public void setSelection(ISelection s) {
				}

				public void removeSelectionChangedListener(ISelectionChangedListener listener) {
				}

				public ISelection getSelection() {
					return selection;
				}

				public void addSelectionChangedListener(ISelectionChangedListener listener) {
				}
			}, new HashSet<>());
			found[0] = find(menu, id);
			// Found actions are cast to PluginAction and given the selection, so their enablement
			// follows it, as it would in a real menu.
			if (found[0] != null) {
				((PluginAction) found[0]).selectionChanged(selection);
			}
		});
		assertNotNull("no action " + id + " in the context menu of " + selection, found[0]);
		return found[0];
	}

	/** Runs the action as a click on its menu item does, then waits for the job it starts (if a name is given). */
	public static void run(IAction action, String jobName) throws InterruptedException {
		// A disabled item can't be clicked, so running a disabled action fails here.
		assertTrue(action.getId() + " is enabled", action.isEnabled());
		Display.getDefault().syncExec(action::run);
		// Up to 120 polls of 500 ms, one minute in all. With no job name there is no wait, and a
		// job not yet scheduled at the first poll counts as finished.
		for (int i = 0; jobName != null && i < 120 && running(jobName); i++) {
			Thread.sleep(500);
		}
		assertFalse(jobName + " still runs after a minute", jobName != null && running(jobName));
	}

	private static boolean running(String jobName) {
		// find(null) returns every job the manager knows, running, waiting or sleeping; the names
		// must match exactly.
		for (Job job : Job.getJobManager().find(null)) {
			if (jobName.equals(job.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first in menu order, with sub-menus searched where they stand; the first action whose
	 * id matches is returned, or null.
	 */
	private static IAction find(IMenuManager menu, String id) {
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem && id.equals(((ActionContributionItem) item).getAction().getId())) {
				return ((ActionContributionItem) item).getAction();
			}
			IAction action = item instanceof IMenuManager ? find((IMenuManager) item, id) : null;
			if (action != null) {
				return action;
			}
		}
		return null;
	}
}
