package com.cyderex.commons.mf.contributors;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Contract for core contributions; the only service it offers is an optional preference store
 * contributor.
 */
public interface ICoreContributor extends IExecutableExtension {
	public static final String CONTRIBUTOR_NAME = "CoreContributor"; //$NON-NLS-1$
	
	/**
	 * Return the preference store contributor.
	 * 
	 * @return the {@link IPreferenceStoreContributor} or null if the current
	 *         contributor does not want to contribute
	 */
	public IPreferenceStoreContributor getPreferenceStoreContributor();
}
