/*
 * Read-only view of one kind of service data provider: its type key, icons, description,
 * properties and owning unit type.
 */
package com.cyderex.ide.units.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface IServiceDataProviderType extends IUnitPropertyHolder {

	String getType();

	ImageDescriptor getIconDescriptor();
	
	String getDescription();

	boolean canHaveMultipleInstances();

	IUnitType getUnitType();

	Image getIcon(String prefKey);
	
}
