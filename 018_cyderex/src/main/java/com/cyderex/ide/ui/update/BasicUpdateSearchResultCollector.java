/*
 * Gathers the features reported during an update search, in arrival order and keeping duplicates,
 * so the caller can read them as an array once the search ends.
 */
package com.cyderex.ide.ui.update;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.update.core.IFeature;
import org.eclipse.update.search.IUpdateSearchResultCollector;

public class BasicUpdateSearchResultCollector implements
		IUpdateSearchResultCollector {
	
	private List<IFeature> features;
	
	public BasicUpdateSearchResultCollector() {
		features = new ArrayList<IFeature>();
	}

	@Override
	public void accept(IFeature feature) {
		features.add(feature);
	}
	
	public IFeature[] getFeatures() {
		return features.toArray(new IFeature[0]);
	}

}
