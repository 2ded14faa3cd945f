/*
 * Makes one pass over a site's feature references, turns each reference the filter accepts into a
 * feature, and hands that feature to the collector. Progress counts one unit per reference,
 * accepted or not. A reference that fails to resolve is logged and skipped, so the rest of the
 * site is still searched.
 */
package com.cyderex.ide.ui.update;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.search.IQueryUpdateSiteAdapter;
import org.eclipse.update.search.IUpdateSearchFilter;
import org.eclipse.update.search.IUpdateSearchQuery;
import org.eclipse.update.search.IUpdateSearchResultCollector;

public class BasicUpdateSearchQuery implements IUpdateSearchQuery {

	@Override
	public IQueryUpdateSiteAdapter getQuerySearchSite() {
		return null;
	}

	@Override
	public void run(ISite site, String[] categoryIds,
			IUpdateSearchFilter filter,
			IUpdateSearchResultCollector resultCollector,
			IProgressMonitor monitor) {
		IFeatureReference[] features = site.getFeatureReferences();
		monitor.beginTask("", features.length);
		for (IFeatureReference feature : features) {
			if (filter.accept(feature)) {
				try {
					IFeature fFeature = feature.getFeature(new NullProgressMonitor());
					resultCollector.accept(fFeature);
				} catch (CoreException e) {
					WRUIStartupPlugin.logException(
							e,
							"Error searching for updates",
							"com.cyderex.ide.ui");
				}
			}
			// This runs outside the filter check, so rejected references still move progress
			// toward the total set above.
			monitor.worked(1);
		}
		monitor.done();

	}

}
