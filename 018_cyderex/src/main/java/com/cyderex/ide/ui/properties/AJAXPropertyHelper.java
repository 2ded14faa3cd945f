/*
 * Reports whether the AJAX features are enabled, which is always true.
 */
package com.cyderex.ide.ui.properties;

public class AJAXPropertyHelper {
	public static final boolean isAJAXPluginEnabled() {
		return true;
	}
}
