/*
 * Collects the ID prefixes in use for a model. It gathers the distinct public types of every
 * element below the root, looks up a prefix preference for each type and keeps only the non-empty
 * prefixes. Each lookup reads the plugin preference store under a key built from the type's class
 * name.
 */
package com.cyderex.bpm.roles.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class BPMRolesIdProvider extends AbstractMFIdProvider {

	@Override
	protected Set<String> computeAllCurrentIdPrefixSet() {
		// Collecting the types into a set first means each type's preference is read once, however
		// many elements share that type.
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
			// doGetIdPrefixFor turns a missing preference into an empty string, so this check is
			// what drops types that have no prefix configured.
			if (idPrefix != null && !idPrefix.equals("")) {
				idPrefixSet.add(idPrefix);
			}
		}
		return idPrefixSet;
	}

	public String getIdPrefixFor(Class<? extends IMFElement> publicType) {
		return doGetIdPrefixFor(publicType);
	}
	
	public static String doGetIdPrefixFor(Class<? extends IMFElement> publicType) {
		String prefixPreferenceName = BPMRolesUIPreferenceConstants.getPrefixPreferenceName(publicType);
		String idPrefix = BPMRolesUIPlugin.getDefault().getPreferenceStore().getString(prefixPreferenceName);
		return StringUtils.defaultString(idPrefix);
	}

}
