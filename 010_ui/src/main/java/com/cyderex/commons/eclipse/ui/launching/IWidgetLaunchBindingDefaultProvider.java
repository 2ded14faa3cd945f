/*
 * Supplies default values: getAttributes names the attributes it covers, and get returns the
 * default for one of them within an optional attribute context.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

import java.util.Collection;

public interface IWidgetLaunchBindingDefaultProvider {

	public Collection<ILaunchAttributeProvider> getAttributes();

	public IWidgetLaunchBindingDefaultValue get(
			ILaunchAttributeProviderContext context, ILaunchAttributeProvider attrs);
}
