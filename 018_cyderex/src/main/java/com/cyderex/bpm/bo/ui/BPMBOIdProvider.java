/*
 * Computes the set of id prefixes in use for a model. It walks every descendant of the root
 * element, collects their distinct public types, and looks up a prefix for each type in the
 * plug-in's preference store under a name built from the type's class name. Types with no stored
 * prefix are dropped, so the result holds only non-empty prefixes.
 */
package com.cyderex.bpm.bo.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Default id provider implementation. Picks id prefixes from the plug-in preferences.
 * 
 */
public class BPMBOIdProvider extends AbstractMFIdProvider {

	@Override
	protected Set<String> computeAllCurrentIdPrefixSet() {
		// Collected into a set first, so a type shared by many elements costs only one preference
		// lookup.
		Set<Class<? extends IMFElement>> publicTypeSet = new HashSet<Class<? extends IMFElement>>();

		for (IMFElement elem : getRootElem().selectElements(".//*")) {
			Class<? extends IMFElement> publicType = elem.getPublicType();
			if (publicType != null) {
				publicTypeSet.add(publicType);
			}
		}

		Set<String> idPrefixSet = new HashSet<String>();
		for (Class<? extends IMFElement> publicType : publicTypeSet) {
			String idPrefix = null;
			if (publicType != null) {
				idPrefix = getIdPrefixFor(publicType);
			}
			// doGetIdPrefixFor yields an empty string rather than null when nothing is stored, so
			// this check is what filters out unconfigured types.
			if (idPrefix != null && !idPrefix.equals("")) {
				idPrefixSet.add(idPrefix);
			}
		}

		return idPrefixSet;
	}
	
	public String getIdPrefixFor(Class<? extends IMFElement> publicType) {
		return doGetIdPrefixFor(publicType);
	}

	/**
	 * Relies on the plug-in instance from getDefault, which is only set once the plug-in has been
	 * constructed.
	 */
	public static String doGetIdPrefixFor(Class<? extends IMFElement> publicType) {
		String prefixPreferenceName = BPMBOUIPreferenceConstants.getPrefixPreferenceName(publicType);
		String idPrefix = BPMBOUIPlugin.getDefault().getPreferenceStore().getString(prefixPreferenceName);
		return StringUtils.defaultString(idPrefix);
	}
	
}
