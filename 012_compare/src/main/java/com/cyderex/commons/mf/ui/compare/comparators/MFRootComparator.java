/*
 * Serves as the top node of a compare tree with exactly one child, which the manager's comparator
 * factory builds from the root's element, project, input and whitespace setting. dispose releases
 * the id provider registered under the key given through setIdProviderKey, if one was set.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;

/**
 * Root structure comparator: contains one child and supports the dispose()
 * call
 * 
 */
public final class MFRootComparator extends AbstractBaseComparator
		implements IMFRootComparator {
	private String idProviderKey;

	public MFRootComparator(IMFCompareManager compareManager) {
		super(compareManager);
		setIdentifier("$ROOT$");
	}

	@Override
	public final void setIdProviderKey(String idProviderKey) {
		this.idProviderKey = idProviderKey;
	}

	public final void dispose() {
		try {
			// Does nothing when no key was set. Any Throwable from the provider lookup or disposal
			// is logged against the compare plugin's bundle instead of propagating.
			if (idProviderKey == null) {
				return;
			}
			IMFIdProvider idProvider = MFUIPlugin.getIdProvider(idProviderKey);
			if (idProvider != null) {
				idProvider.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, MFComparePlugin.getDefault().getBundle());
		}
	}

	public final Object[] getChildren() {
		// The factory is called again on each call, using the current element state.
		return new Object[] { getCompareManager().getComparatorFactory()
				.create(getElement(), getProject(), getInput(),
						isIgnoreWhiteSpace()) };
	}
}
