/*
 * Shows a section only for a page that has a parent, is not a content page and reports itself as
 * top level; any other model is turned down.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;

public class TopLevelPagePropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IPage) {
			IPage page = (IPage) model;
			IMFElement parent = page.getParentElement();
			if (parent == null)
				return false;
			
			if (page.isContentPage())
				return false;
			
			if (page.isTopLevelPage())
				return true;
			return false;
		}
		return false;
	}

}
