/*
 * Decides from a configuration whether a binding's widgets are enabled; each binding's
 * invokeEnabler applies the answer.
 */
package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface IWidgetLaunchBindingEnabler {

	public boolean isEnabled(ILaunchConfiguration conf, WidgetLaunchBinding<?> binding);
}
