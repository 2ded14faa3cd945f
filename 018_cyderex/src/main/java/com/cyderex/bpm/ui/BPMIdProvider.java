/*
 * Gathers the ID prefixes set in the BPM UI plugin's preference store for the public types of the
 * elements under the root element, and drops any type that has no prefix.
 */
package com.cyderex.bpm.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class BPMIdProvider extends AbstractMFIdProvider {

	/**
	 * Distinct types are collected first so that each preference is read only once per type.
	 * Elements whose public type is null are skipped.
	 */
	protected Set<String> computeAllCurrentIdPrefixSet() {
		Set<Class<? extends IMFElement>> publicTypeSet = new HashSet<Class<? extends IMFElement>>();
		for (IMFElement elem : getRootElem().selectElements(".//*")) {// non include se stesso
			Class<? extends IMFElement> publicType = elem.getPublicType();
			if (publicType!=null) {
				publicTypeSet.add(publicType);
			}
		}
		Set<String> idPrefixSet = new HashSet<String>();
		for (Class<? extends IMFElement> publicType : publicTypeSet) {
			String idPrefix = null;
			if (publicType!=null) {
				idPrefix = getIdPrefixFor(publicType);
			}
			// defaultString turns a missing preference into an empty string, so this check drops
			// types with no prefix configured.
			if (idPrefix!=null && !idPrefix.equals("")) {
				idPrefixSet.add(idPrefix);
			}
		}
		return idPrefixSet;						
	}
	
	public String getIdPrefixFor(Class<? extends IMFElement> publicType) {
		return doGetIdPrefixFor(publicType);
	}
	
	public static String doGetIdPrefixFor(Class<? extends IMFElement> publicType) {
		String prefixPreferenceName = BPMUIPreferenceConstants.getPrefixPreferenceName(publicType);
		String idPrefix = BPMUIPlugin.getDefault().getPreferenceStore().getString(prefixPreferenceName);
		return StringUtils.defaultString(idPrefix);										
	}
}
