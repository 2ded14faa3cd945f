/*
 * A default value in string form; bindings skip applying it when getString returns null.
 */
package com.cyderex.commons.eclipse.ui.launching;

public interface IWidgetLaunchBindingDefaultValue {

	public String getString();
}
