/*
 * Accepts only IPage elements that have a parent whose qualified local name is not "HybridModule";
 * parentless pages and every other element are rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;

public class PagePropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
			if (model instanceof IPage) {
				IMFElement parent = model.getParentElement();
				if(parent!=null){
					return !parent.getQName().getName().equals("HybridModule"); //$NON-NLS-1$
				}
			}
		return false;
	}

}
