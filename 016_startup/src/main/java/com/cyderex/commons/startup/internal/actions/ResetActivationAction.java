/*
 * Resets license activation. It counts the reset in usage statistics, asks for confirmation,
 * records which activation file to delete and whether to clear the credentials, resets the working
 * mode and restarts the workbench. A workbench listener registered just before the restart does
 * the deletion and the optional credential clearing in postShutdown, so they happen only once the
 * workbench has shut down. run delegates to reset; the other window hooks do nothing.
 */
package com.cyderex.commons.startup.internal.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.data.CredentialsFile;
import com.cyderex.commons.startup.internal.dialogs.ResetActivationDialog;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public final class ResetActivationAction implements IWorkbenchWindowActionDelegate {

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void run(IAction action) {
		reset();
	}

	
	/**
	 * Activation file path built in reset and deleted by the listener after shutdown.
	 */
	private File fileToRemove;

	/**
	 * Toggle state from the confirmation dialog; when true, the credentials are cleared after
	 * shutdown.
	 */
	private boolean fResetNameAndSerial;

	// Deletes the activation file (and optionally the credentials) once the workbench has shut down
	private final IWorkbenchListener fWorkbenchListener = new IWorkbenchListener() {
		@Override
		public void postShutdown(IWorkbench workbench) {
			ResetActivationAction.this.fileToRemove.delete();
			if (ResetActivationAction.this.fResetNameAndSerial) {
				SerialTypeHelper.setCredentials(null);
			}
		}

		@Override
		public boolean preShutdown(IWorkbench workbench, boolean forced) {
			// Never vetoes a shutdown.
			return true;
		}
	};

	public ResetActivationAction() {
	}
	
	
	public boolean reset() {
		try {
			// A failure while counting is logged and does not stop the reset.
			UsageStatisticsManager.UsageStatisticsType.RESET_LICENSE_INFORMATION.increment();
		}
		catch (Throwable t) {
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
		}
		
		try {
			// Removing the listener and clearing both fields first means a cancelled call leaves
			// nothing from an earlier run behind.
			PlatformUI.getWorkbench().removeWorkbenchListener(fWorkbenchListener);
	
			fileToRemove = null;
			fResetNameAndSerial = false;

			ResetActivationDialog d = new ResetActivationDialog(Workbenches.getActiveShell());
			boolean canContinue = d.open() == Dialog.OK;
			// Cancel returns false with no listener registered and nothing deleted.
			if (!canContinue) { return false; }

			fResetNameAndSerial = d.getToggleState();

			String serial = new CredentialsFile().getCredentialsInfo().serial;

			// The activation file path is the configured activation file name with the current
			// serial appended.
			String activationFileName = new StringBuilder(String.valueOf(Configuration.getActivationFileName())).append(serial).toString();
			fileToRemove = new File(activationFileName);

			PropertyHelper.INSTANCE.resetWorkingMode();

			if (Configuration.DEBUG) {
				Engine.printOutCommand("RESTART ECLIPSE", true); //$NON-NLS-1$
			}
			// The listener is added only right before the restart, so deletion is tied to the
			// shutdown that this restart starts.
			PlatformUI.getWorkbench().addWorkbenchListener(fWorkbenchListener);
			PlatformUI.getWorkbench().restart();

		}
		catch (Throwable t) {
			Logs.logError(t, WRUIStartupPlugin.getDefault().getBundle());
			// Any failure from the dialog, the credentials or the restart is logged and reported
			// as false.
			return false;
		}
		finally {
			// The finally block removes the listener on every exit path, whether the call cancels,
			// fails or returns.
			PlatformUI.getWorkbench().removeWorkbenchListener(fWorkbenchListener);
		}

		return true;
	}
}
