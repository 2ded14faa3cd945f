/*
 * A launch configuration tab whose updateLaunchConfigurationDialog the bindings call after every
 * user change.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.debug.ui.ILaunchConfigurationTab;

public interface ILaunchConfigurationTab2 extends ILaunchConfigurationTab {

	public void updateLaunchConfigurationDialog();

}
