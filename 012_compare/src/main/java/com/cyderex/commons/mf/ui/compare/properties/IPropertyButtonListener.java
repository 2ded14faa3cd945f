/*
 * Receives a property row's button press, with both values and the side.
 */
package com.cyderex.commons.mf.ui.compare.properties;

public interface IPropertyButtonListener {

	void buttonPerformed(IPropertyDescriptor descriptor, Object sourceValue, Object targetValue, boolean left);
	
}
