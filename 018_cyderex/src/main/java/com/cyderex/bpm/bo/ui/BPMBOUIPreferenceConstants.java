/*
 * Builds the preference names under which id prefixes are stored for each element type, and sets
 * their defaults.
 */
package com.cyderex.bpm.bo.ui;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Preferences handled by the plug-in.
 * 
 */
public class BPMBOUIPreferenceConstants {
	public static final void initializeDefaultValues(IPreferenceStore store) {
	}

	private static void setDefaultPrefix(Class<? extends IMFElement> publicType, String value,
			IPreferenceStore store) {
		store.setDefault(getPrefixPreferenceName(publicType), value);
	}

	/**
	 * For example, a type named a.b.Task gives MODELING_a.b.Task_PREFIX.
	 */
	public static final String getPrefixPreferenceName(Class<? extends IMFElement> publicType) {
		return "MODELING_" + publicType.getName() + "_PREFIX";
	}

}
