/*
 * Install handler whose only added step shows an information message on the active workbench shell
 * when the install process calls completeInstall; the consumer argument is unused.
 */
package com.cyderex.ide.ui.update;

import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeatureContentConsumer;

public class FeatureInstallHandler extends BaseInstallHandler {
	@Override
	public void completeInstall(IFeatureContentConsumer consumer)
			throws CoreException {
		MessageDialog.openInformation(Workbenches.getActiveShell(),
				"Feature Installer", "The feature has been installed");
	}

}
