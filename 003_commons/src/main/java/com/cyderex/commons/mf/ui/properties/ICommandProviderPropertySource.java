/*
 * Property source that can also return a GEF command for a given element's property.
 */
package com.cyderex.commons.mf.ui.properties;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.views.properties.IPropertySource;

public interface ICommandProviderPropertySource extends IPropertySource {

	Command getCommand(Object elementId, Object property);
}
