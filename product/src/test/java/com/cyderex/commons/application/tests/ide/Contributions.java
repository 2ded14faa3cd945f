package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

/**
 * The window action delegates of the action sets that the active (CydeRex) perspective shows, made as the workbench
 * makes them when a user first uses their action.
 */
public final class Contributions {

	private Contributions() {
	}

	/** The window action of the action set, which the active page must show, initialized with the window. */
	public static IWorkbenchWindowActionDelegate windowAction(String actionSetId, String actionId) throws Exception {
		return ui(() -> {
			WorkbenchPage page = (WorkbenchPage) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			for (IActionSetDescriptor actionSet : page.getActionSets()) {
				if (actionSet.getId().equals(actionSetId)) {
					IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) create(actionSet.getConfigurationElement(), actionId);
					delegate.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					return delegate;
				}
			}
			throw new AssertionError(actionSetId + " is not shown by the perspective");
		});
	}

	/** The action that the workbench shows for a delegate (what selectionChanged enables and checks). */
	public static IAction proxy() {
		return new Action("", IAction.AS_CHECK_BOX) {
		};
	}

	private static Object create(IConfigurationElement parent, String actionId) throws Exception {
		for (IConfigurationElement action : parent.getChildren("action")) {
			if (actionId.equals(action.getAttribute("id"))) {
				return action.createExecutableExtension("class");
			}
		}
		throw new AssertionError("no action " + actionId);
	}
}
