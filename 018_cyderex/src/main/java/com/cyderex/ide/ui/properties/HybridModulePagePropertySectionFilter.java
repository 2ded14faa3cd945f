/*
 * Accepts a model only if it is an IPage whose parent element's QName name is HybridModule; any
 * other model, or a page with no parent, is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;

public class HybridModulePagePropertySectionFilter extends WebMLBulkPropertySectionFilter {
	
	
	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IPage) {
			IMFElement parent = model.getParentElement();
			if (parent != null) {
				return parent.getQName().getName().equals("HybridModule");
			}
		}
		return false;
	}
}
