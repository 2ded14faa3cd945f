/*
 * Builds preference keys for per-type ID prefixes. No defaults are set, because
 * initializeDefaultValues does nothing.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Constant definitions for plug-in preferences
 */
public class BPMRolesUIPreferenceConstants {

	public static final void initializeDefaultValues(IPreferenceStore store) {
		// nothing to do
	}

	@SuppressWarnings("unused")
	private static void setDefaultPrefix(Class<? extends IMFElement> publicType, String value, IPreferenceStore store) {
		store.setDefault(getPrefixPreferenceName(publicType), value);
	}

	public static final String getPrefixPreferenceName(Class<? extends IMFElement> publicType) {
		// For example, a type named a.b.Role gives the key "MODELING_a.b.Role_PREFIX".
		return new StringBuilder("MODELING_").append(publicType.getName()).append("_PREFIX").toString();
	}

}
