/*
 * Window action that searches for updates and starts the install wizard when some are found. run
 * first counts the use and sends usage statistics. It stops silently when the engine has no
 * current configuration and tells the user when the search finds nothing. It asks
 * WRUIStartupPlugin whether updating may go ahead before starting the wizard. Any throwable along
 * the way is unwrapped to its root cause, logged and shown in an error dialog.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.update.UpdateHelper;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class UpdateCydeRexAction implements IWorkbenchWindowActionDelegate {
	
	/**
	 * Set by init and cleared by dispose; run reads its shell, so run relies on init having been
	 * called first.
	 */
	private IWorkbenchWindow window;

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		try {
			UsageStatisticsManager.UsageStatisticsType.UPDATE_CYDEREX.increment();
			Shell shell = window.getShell();
			UsageStatisticsManager.sendUsageStatistics();
			if (Engine.getCurrentConfiguration() == null) {
				return;
			}
			UpdateHelper.UpdateInfo updateInfo = UpdateHelper.searchForUpdates();
			if (updateInfo.empty) {
				MessageDialog.openInformation(shell,
                      "No Updates",
                      "There are no updates available");
				return;
			}
			if(!WRUIStartupPlugin.testCanUpdate(shell)) {
				return;
			}
			UpdateHelper.runInstallWizard(updateInfo, shell);
		} catch (Throwable exc) {
			// getRootCause returns null when exc has no cause, and defaultIfNull then falls back
			// to exc itself.
			Throwable nestedExc = (Throwable) ObjectUtils.defaultIfNull(ExceptionUtils.getRootCause(exc), exc);
			// A CoreException carries an IStatus, so it gets the status-based ErrorDialog; other
			// throwables get the generic exception dialog.
			if (nestedExc instanceof CoreException) {
				WRUIStartupPlugin.logException(nestedExc, "Unable to Search for Updates", "com.cyderex.ide.ui");
				ErrorDialog.openError(Workbenches.getActiveShell(), "Update Error", "Unable to Search for Updates", ((CoreException)nestedExc).getStatus());
			} else {
				WRUIStartupPlugin.logException(nestedExc, "Unable to Search for Updates", "com.cyderex.ide.ui");
				ExceptionDialog.openException(Workbenches.getActiveShell(), "Update Error", "Unable to Search for Updates", nestedExc);
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
		window = null;
	}
}
