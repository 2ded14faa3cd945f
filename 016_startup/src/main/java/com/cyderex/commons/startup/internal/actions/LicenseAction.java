/*
 * Workbench-window action that opens the license dialog. Before opening it, the action reads the
 * stored credentials. If the user name or serial is blank or cannot be read, it makes sure the
 * engine has a current configuration, first by a plain restart and then by a restart given the
 * shell.
 */
package com.cyderex.commons.startup.internal.actions;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.internal.data.CredentialsFile;
import com.cyderex.commons.startup.internal.dialogs.LicenseDialog;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class LicenseAction implements IWorkbenchWindowActionDelegate {
	
	/**
	 * Set by init and cleared by dispose; run needs it to be non-null to reach the shell.
	 */
	private IWorkbenchWindow window;
	
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	public void run(IAction action) {
		final Shell shell = window.getShell();
		
		String user = ""; //$NON-NLS-1$
		String serial = ""; //$NON-NLS-1$

		try {
			CredentialsInfo credentialsInfo = new CredentialsFile().getCredentialsInfo();
			user = credentialsInfo.name;
			serial = credentialsInfo.serial;
		}
		catch (Throwable t) {
			user = ""; //$NON-NLS-1$
			serial = ""; //$NON-NLS-1$
		}

		if (StringUtils.isBlank(user) || StringUtils.isBlank(serial)) {
			if (Engine.getCurrentConfiguration() == null) {
				Engine.restart();
			}
			Configuration config = Engine.getCurrentConfiguration();

			if (config == null) {
				// The restart given the shell runs only when the plain restart still left no
				// configuration.
				Engine.restart(shell);
			}
		}

		LicenseDialog dlg = new LicenseDialog(shell);
		dlg.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
		window = null;
	}
}
