/*
 * Checks a launch configuration within an attribute context and reports the outcome as an IStatus.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface IWidgetLaunchBindingValidator {

	public IStatus isValid(ILaunchConfiguration conf, ILaunchAttributeProviderContext context);
}
