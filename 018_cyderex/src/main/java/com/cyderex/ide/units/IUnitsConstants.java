/*
 * Declares the plug-in identifier string as a shared interface constant.
 */
package com.cyderex.ide.units;

public interface IUnitsConstants {
	
	public static final String PLUGIN_ID = "com.cyderex.ide.units";  //$NON-NLS-1$

}
