package com.cyderex.commons.mf.ui;

import org.eclipse.ui.IStartup;

/**
 * Creating the singleton at startup installs its window and part listeners.
 */
public class IBMUITeamSupportStartup implements IStartup {

	public void earlyStartup() {
		// Just initialize singleton class, it also registers the listener
		// to the LocalWorkspaceChangesView
		IBMUITeamSupport.getDefault();
	}

}
