/*
 * Shows the hybrid-module layout section only for hybrid modules whose contentPage attribute is
 * blank, meaning null, empty or whitespace-only under StringUtils.isBlank; every other element is
 * rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IHybridModule;

import org.apache.commons.lang.StringUtils;

public class HybridModuleLayoutPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		
		if (model instanceof IHybridModule) {
			String contentPage = model.valueOf("@contentPage"); 
			if (StringUtils.isBlank(contentPage)) {
				return true;
			}
		}
		return false;
	}

}
